/*
 * Draws the activity's decor view into an ARGB_8888 bitmap and writes it as a PNG in the app's
 * external files directory, returning the file.
 */
package com.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Screenshots of the game's window.
 */
public class ScreenShotUtils {

    /**
     * Draws the activity's window into a PNG at getExternalFilesDir(folder)/name.png and returns
     * that file.
     */
    public static File shotScreen(Activity activity, String folder, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // Each side is at least 1, because createBitmap rejects a zero size; a view not yet laid
        // out gives a 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));

        File dir = activity.getExternalFilesDir(folder);
        if (dir == null) {
            throw new IOException("no external files dir");
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            // The stream is closed and the bitmap recycled even when compress throws; a file of
            // the same name is overwritten.
            out.close();
            bitmap.recycle();
        }
        return file;
    }
}
