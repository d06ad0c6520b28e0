/*
 * Passes device facts to the game: DeviceStateReceiver watches the battery, connectivity and
 * headset broadcasts and sends, through GameLayout.gameMessage, only values that changed, and
 * getHardware answers a request with a JSON of CPU or memory figures under the request's key. The
 * microphone is held in audioRecord between openMicrophone and closeMicrophone, and the receiver
 * in receiver between registerReceiver and unregisterReceiver. For both, null means closed, so
 * repeated calls in either direction do nothing. Clipboard and brightness are one-off calls;
 * brightness is applied on the UI thread because it changes the window's attributes.
 */
package com.core;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.game.MainActivity;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * The device side of the game: device state, microphone, clipboard, screen brightness and
 * hardware figures. What the game should know goes to it through GameLayout.gameMessage.
 */
public class Platform {
    private static final String TAG = "GamePlatform";
    /**
     * In Hz; the microphone opens as mono 16-bit PCM at this rate.
     */
    private static final int SAMPLE_RATE = 16000;

    private final MainActivity activity;
    private final GameLayout gameLayout;
    private DeviceStateReceiver receiver = null;
    /**
     * Null while closed; only a record that actually started recording is kept.
     */
    private AudioRecord audioRecord = null;

    public Platform(MainActivity activity, GameLayout gameLayout) {
        this.activity = activity;
        this.gameLayout = gameLayout;
    }

    /** Safe to call again: the receiver is registered once. */
    public void registerReceiver() {
        if (receiver != null) {
            return;
        }
        receiver = new DeviceStateReceiver();
        IntentFilter filter = new IntentFilter();
        // Battery change is a sticky broadcast, so the current level arrives as soon as the
        // receiver is registered.
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
        activity.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver() {
        if (receiver == null) {
            return;
        }
        activity.unregisterReceiver(receiver);
        // A later registerReceiver builds a fresh receiver whose last-sent values are null, so the
        // game hears every value again.
        receiver = null;
    }

    /** "true" when recording is running, "false" without the permission or when it can't start. */
    public String openMicrophone() {
        // Already open: reports "true" without creating a second record.
        if (audioRecord != null) {
            return "true";
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "openMicrophone: no RECORD_AUDIO permission");
            return "false";
        }
        AudioRecord record = null;
        try {
            // getMinBufferSize returns a negative error code on failure, and Math.max then falls
            // back to 2048; for example a result of 3200 is used as is, while 640 becomes 2048.
            int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 2048));
            // The constructor can return an uninitialized record instead of throwing, for example
            // when the microphone is in use, so its state is checked first.
            if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                record.startRecording();
                // startRecording can return without recording, so the state is checked again.
                if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord = record;
                    return "true";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every failure path ends here and releases the half-built record; success already
        // returned with the record kept in audioRecord.
        if (record != null) {
            record.release();
        }
        return "false";
    }

    public void closeMicrophone() {
        if (audioRecord == null) {
            return;
        }
        // Stop comes before release; the field goes back to null so openMicrophone can run again.
        audioRecord.stop();
        audioRecord.release();
        audioRecord = null;
    }

    public void copyText(String text) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // A null text is copied as ""; "game" is the clip's label.
        clipboard.setPrimaryClip(ClipData.newPlainText("game", text == null ? "" : text));
    }

    /**
     * value is 0..1 (a window's screenBrightness) or, above 1, on the 0..255 scale. A value that
     * is not a number is ignored.
     */
    public void setScreenBrightness(String value) {
        float brightness;
        try {
            // A null value throws on trim and is caught here too, so it is logged and ignored like
            // any other non-number.
            brightness = Float.parseFloat(value.trim());
        } catch (Exception e) {
            Log.d(TAG, "setScreenBrightness: not a number: " + value);
            return;
        }
        // "NaN" parses as a float, so it is filtered out here.
        if (Float.isNaN(brightness)) {
            return;
        }
        if (brightness > 1f) {
            // "128" becomes 128 / 255, about 0.502, while "0.5" and "1" stay as they are, so 1
            // always means full brightness.
            brightness = brightness / 255f;
        }
        // Clamped to 0..1, so "-3" becomes 0 and "300" (1.176 after scaling) becomes 1.
        final float level = Math.max(0f, Math.min(1f, brightness));
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Read, change and write back, so the window's other attributes are kept.
                WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                params.screenBrightness = level;
                activity.getWindow().setAttributes(params);
            }
        });
    }

    /**
     * Sends the CPU (key "CpuInfo") or memory (key "MemInfo") figures to the game as JSON under
     * the same key. The value of the request is not read.
     */
    public void getHardware(String key, String value) {
        JSONObject info = new JSONObject();
        try {
            // Keys are matched exactly and case-sensitively.
            if ("CpuInfo".equals(key)) {
                info.put("cores", Runtime.getRuntime().availableProcessors());
                info.put("maxFreq", maxCpuFreq());
                // The first ABI in Build.SUPPORTED_ABIS is the device's preferred one.
                info.put("abi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
                info.put("hardware", cpuName());
            } else if ("MemInfo".equals(key)) {
                ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
                manager.getMemoryInfo(memory);
                info.put("totalMem", memory.totalMem);
                info.put("availMem", memory.availMem);
                info.put("threshold", memory.threshold);
                info.put("lowMemory", memory.lowMemory);
            } else {
                // Any other key sends nothing, so that request gets no reply.
                return;
            }
        } catch (Exception e) {
            // Keys put before an exception are still sent.
            e.printStackTrace();
        }
        // The answer goes under the request's own key, for example "MemInfo" with a JSON holding
        // totalMem, availMem, threshold and lowMemory.
        gameLayout.gameMessage(key, info.toString());
    }

    /** The highest cpuinfo_max_freq of the cores in kHz, 0 when the system does not tell. */
    private static long maxCpuFreq() {
        long max = 0;
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            // Cores are probed by index; a core without the file gives "", whose parse fails and
            // is skipped. For example, readings of 1800000 and 2400000 give 2400000.
            String line = firstLine(new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq"));
            try {
                max = Math.max(max, Long.parseLong(line.trim()));
            } catch (Exception e) {
                // this core does not tell
            }
        }
        return max;
    }

    /** The "Hardware" or "model name" line of /proc/cpuinfo, else Build.HARDWARE. */
    private static String cpuName() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                // colon > 0 skips lines without a colon and lines that begin with one.
                if (colon > 0) {
                    String name = line.substring(0, colon).trim();
                    if ("Hardware".equals(name) || "model name".equals(name)) {
                        // The first matching line wins; for "model name : X" the text after the
                        // colon, trimmed, is "X".
                        return line.substring(colon + 1).trim();
                    }
                }
            }
        } catch (IOException e) {
            // no /proc/cpuinfo
        }
        // Also reached when the file was read but no line matched.
        return Build.HARDWARE;
    }

    /**
     * Gives "" for a missing file, an empty file or a read error, so callers only have to handle a
     * failed parse.
     */
    private static String firstLine(File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line = reader.readLine();
            return line == null ? "" : line;
        } catch (IOException e) {
            return "";
        }
    }

    /** Battery level, network type and headset state; each change goes to the game. */
    private class DeviceStateReceiver extends BroadcastReceiver {
        /**
         * The last value sent for each key; null until the first send, so the first value always
         * goes out.
         */
        private String battery;
        private String network;
        private String headset;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // A missing level (-1) sends nothing, and scale > 0 avoids division by zero;
                // integer division truncates, so level 2 of scale 3 gives "66".
                if (level >= 0 && scale > 0) {
                    battery = send("Battery", battery, String.valueOf(level * 100 / scale));
                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                network = send("Network", network, networkType(context));
            } else if (AudioManager.ACTION_HEADSET_PLUG.equals(action)) {
                // A "state" extra of 1 (plugged in) gives "true", anything else "false".
                headset = send("Headset", headset, String.valueOf(intent.getIntExtra("state", 0) == 1));
            }
        }

        private String send(String key, String last, String value) {
            // Callers always pass a non-null value, so equals never throws here; last is null
            // before the first send.
            if (!value.equals(last)) {
                gameLayout.gameMessage(key, value);
            }
            // Returned so the caller stores it as the new last value.
            return value;
        }

        private String networkType(Context context) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "none";
            }
            // Every connected network that is not Wi-Fi counts as "mobile".
            return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
        }
    }
}
