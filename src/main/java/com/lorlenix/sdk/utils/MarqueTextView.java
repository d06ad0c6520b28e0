/*
 * A TextView that always reports itself focused, bundled with static helpers that read a file,
 * asset or raw resource into a String, hide the soft keyboard when an EditText loses focus, and
 * fetch a URL body over HTTP or HTTPS. The asset, raw-resource and keyboard helpers, and the HTTPS
 * branch of httpGet on API 19 and older, need ResourceUtils.getContext() to return a context. Both
 * network helpers share the static trustManager, which is built once from the platform's default
 * trust store. On API 19 and older they wrap it in a TlsSocketFactory before opening the stream.
 */
package com.lorlenix.sdk.utils;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class MarqueTextView extends TextView {
    /**
     * TextView runs marquee scrolling of ellipsized single-line text only while the view is
     * focused or selected, so returning true here lets it scroll without real focus.
     */
    @Override
    public boolean isFocused() {
        return true;
    }

    public MarqueTextView(Context context) {
        super(context);
    }

    public MarqueTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarqueTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Builds the text line by line, adding "\n" after each line, so a file holding "a\nb" with no
     * final newline comes back as "a\nb\n" and an empty file as "". A directory path or a missing
     * file returns "", and a read error returns the lines read before it.
     */
    public static String readFile(String filePath) {
        String result = "";
        // 打开文件
        File file = new File(filePath);
        // 如果path是传递过来的参数，可以做一个非目录的判断
        if (file.isDirectory()) {
            LogUtils.log("The File doesn't not exist.");
        } else {
            try {
                InputStream instream = new FileInputStream(file);
                InputStreamReader inputreader = new InputStreamReader(instream);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line;
                //分行读取
                while ((line = buffreader.readLine()) != null) {
                    result += line + "\n";
                }
                instream.close();
            } catch (java.io.FileNotFoundException e) {
                LogUtils.log("The File doesn't not exist.");
            } catch (IOException e) {
                Log.d("TestFile", e.getMessage());
            }
        }
        return result;
    }

    /**
     * Replaces any focus listener already on editText. On focus loss the keyboard is hidden
     * through the application context, using the view's window token; HIDE_NOT_ALWAYS leaves a
     * keyboard the user opened explicitly.
     */
    public static void bindFocusHideKeyboard(final EditText editText) {
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) ResourceUtils.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
        });
    }

    /**
     * Reads the wy_user_agreement asset as UTF-8 in one read, into a buffer sized by available().
     * On IOException the fallback message is returned in place of the agreement text.
     */
    public static String readUserAgreement() {
        String result = "";
        try {

            InputStream is = ResourceUtils.getContext().getAssets().open("wy_user_agreement");
            int length = is.available();
            byte[] buffer = new byte[length];
            is.read(buffer);
            is.close();
            result = new String(buffer, "utf-8");

        } catch (IOException e) {
            e.printStackTrace();
            result = "The File doesn't not exist.";
        }
        return result;
    }

    // 系统默认的证书校验，供旧版本系统的TLS SocketFactory使用
    static final X509TrustManager trustManager = createDefaultTrustManager();

    /**
     * Initialising the factory with a null KeyStore loads the platform's default trusted CAs. The
     * first X509TrustManager offered is returned, or null if none is offered or the algorithm
     * fails. This runs once, when the class is initialised, to fill the static trustManager field.
     */
    private static X509TrustManager createDefaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The URL must be https, because the connection is cast to HttpsURLConnection. Any exception,
     * that cast included, makes the method return the exception's message in place of page data.
     * The body is copied one byte at a time and decoded with the platform default charset.
     */
    public static String downloadSecure(String url) {
        String pageData = null;
        try {
            URL downURL = new URL(url);
            HttpsURLConnection conn = (HttpsURLConnection) downURL.openConnection();

            // API 19 (KitKat) and older get a TlsSocketFactory built on the shared default
            // trustManager.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                conn.setSSLSocketFactory(new TlsSocketFactory(trustManager));
            }

            InputStream in = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(in);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(100);
            int b = 0;
            while ((b = bis.read()) != -1)
                bos.write((byte) b);
            bis.close();
            conn.disconnect();
            pageData = new String(bos.toByteArray());
        } catch (Exception e) {
            pageData = e.getMessage();
        }
        return pageData;
    }

    /**
     * Returns "" on any error. The whole body is read, in 100 * 1024 = 102400 byte reads; an empty
     * body gives "".
     */
    public static String httpGet(String urlString) {
        String result = "";
        try {
            HttpURLConnection conn = null;
            URL url = new URL(urlString);
            if (urlString.contains("https://")) {
                conn = (HttpsURLConnection) url.openConnection();
                conn.setDoInput(true);

                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    ((HttpsURLConnection) conn).setSSLSocketFactory(new TlsSocketFactory(trustManager));
                }
            } else {
                conn = (HttpURLConnection) url.openConnection();// 一个新的实例
                conn.setDoInput(true);
            }

            // Only a 10000 ms connect timeout is set; no read timeout is set here.
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("accept", "*/*");
            conn.getRequestProperty("location");
            // getResponseCode sends the request and reads the status, so the connect() that
            // follows finds the connection already open and does nothing more.
            int rc = conn.getResponseCode();// 这一步要用到网络
            conn.connect();
            InputStream is = conn.getInputStream();
            byte buf[] = new byte[100 * 1024];
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int sz;
            while ((sz = is.read(buf)) != -1) {
                body.write(buf, 0, sz);
            }
            // The body is decoded with the platform default charset.
            result = new String(body.toByteArray());
            conn.disconnect();
            is.close();
        } catch (Exception e) {
            LogUtils.log(""+e);
            result = "";
        }
        return result;
    }

    /***
     * 读取Raw资源
     * @param value
     * @return
     */
    public static String readRawResource(String value) {
        // Stays null if the lookup or the read throws, so callers get null rather than "" on
        // failure.
        String content = null;
        try {
            // The name is resolved to an id in the raw resource type through
            // ResourceUtils.getResId.
            int resId = ResourceUtils.getResId(value, "raw");

            InputStream inputStream = ResourceUtils.getContext().getResources().openRawResource(resId);
            // One read into a buffer sized by available() supplies the whole text, which is then
            // decoded as UTF-8.
            int length = inputStream.available();
            byte[] buffer = new byte[length];
            inputStream.read(buffer);
            inputStream.close();
            content = new String(buffer, "utf-8");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }
}
