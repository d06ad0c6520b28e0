/*
 * Loads images over the network and writes Bitmaps as full-quality PNG files. loadImage runs
 * loadFromUrl on a new thread and posts the result to the main looper, because an ImageView may
 * only be changed there. saveToMediaStore inserts into the shared Pictures collection, while
 * saveToStorage writes into the app's own external files directory. Both save methods take their
 * file name from fileName and report success as a boolean.
 */
package com.lorlenix.sdk.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Images from URLs, and Bitmaps saved as PNG pictures.
 */
public class BitmapUtils {

    /**
     * Loads the URL on a worker thread and sets it on the view on the main thread. An empty URL
     * or a failed load leaves the view as it is.
     */
    public static void loadImage(final String url, final ImageView imageView) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Each call starts its own thread, and the view is set whenever that download finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadFromUrl(url);
                if (bitmap == null) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        }).start();
    }

    /**
     * Downloads and decodes the image; null when that fails. Not on the main thread.
     */
    public static Bitmap loadFromUrl(String url) {
        try (InputStream in = new URL(url).openStream()) {
            // decodeStream returns null for data that is not an image, which loadImage treats like
            // a failed download.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            LogUtils.warn("image load failed: " + url + " " + e);
            return null;
        }
    }

    /**
     * Saves the bitmap as a PNG in the shared Pictures collection (API 29+).
     */
    public static boolean saveToMediaStore(Bitmap bitmap) {
        ContentResolver resolver = ResourceUtils.getContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        // insert returns null when the entry can't be created, which is reported as false.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return false;
        }
        try (OutputStream out = resolver.openOutputStream(uri)) {
            // A null stream counts as failure. PNG is lossless, so the quality of 100 does not
            // change the output.
            return out != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            LogUtils.warn("save to media store failed: " + e);
            return false;
        }
    }

    /**
     * Saves the bitmap as a PNG in the app's external Pictures directory.
     */
    public static boolean saveToStorage(Bitmap bitmap) {
        File dir = ResourceUtils.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The directory is null when external storage is unavailable. A missing directory is
        // created, and false is returned if that fails.
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, fileName()))) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            LogUtils.warn("save to storage failed: " + e);
            return false;
        }
    }

    private static String fileName() {
        // Names follow the form wy_account_<millis>.png, so two saves in the same millisecond get
        // the same name.
        return "wy_account_" + System.currentTimeMillis() + ".png";
    }
}
