/*
 * Shows short or long toasts on the Application context from any thread, showing at once on the
 * main thread and otherwise posting the same call to it.
 */
package com.lorlenix.sdk.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts on the application context, shown on the main thread whichever thread asks.
 */
public class ToastUtils {

    public static void show(String msg) {
        makeText(msg, Toast.LENGTH_SHORT);
    }

    public static void showLong(String msg) {
        makeText(msg, Toast.LENGTH_LONG);
    }

    private static void makeText(final String msg, final int duration) {
        // A toast needs a thread with a Looper; comparing loopers tells whether the caller is
        // already on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(ResourceUtils.getContext(), msg, duration).show();
        } else {
            // The Handler is made on the main looper, so the toast shows after the main thread
            // reaches the posted Runnable, not during this call.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ResourceUtils.getContext(), msg, duration).show();
                }
            });
        }
    }
}
