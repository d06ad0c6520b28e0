/*
 * Sends every SDK request through one lazily created singleton and its single OkHttpClient. The
 * Observer form of post builds the form, runs the call on an io thread, copies the body into
 * memory and delivers it on the main thread. The CallBackListener form sits on top of it and turns
 * the JSON reply into onSuccess or onFail. login forwards to the Observer form with the login
 * path.
 */
package com.lorlenix.sdk.utils;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorlenix.sdk.api.listener.CallBackListener;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Requests to the SDK server: form-encoded POSTs to base URL + path, sent on an io thread and
 * answered on the main thread. The base URL is the "wy.base.url" system property when set,
 * otherwise the wy_base_url string resource.
 */
public class HttpManager {

    /**
     * Every listener gets this message when the request fails or the reply can't be read as a JSON
     * object.
     */
    public static final String NET_ERROR = "net work on error";

    private static HttpManager instance;
    private final OkHttpClient client = new OkHttpClient();

    /**
     * It is synchronized so two threads calling at once still share one instance and one client.
     */
    public static synchronized HttpManager getInstance() {
        if (instance == null) {
            instance = new HttpManager();
        }
        return instance;
    }

    public String getBaseUrl() {
        // The property is read on each request, so a change takes effect on the next call. The
        // path is appended as is, so the base URL must end where paths begin, for example with a
        // slash.
        String baseUrl = System.getProperty("wy.base.url");
        if (TextUtils.isEmpty(baseUrl)) {
            baseUrl = ResourceUtils.getString("wy_base_url");
        }
        return baseUrl;
    }

    /**
     * The observer gets the whole reply body, already read off the network thread, or an error
     * when the server can't be reached or answers other than 2xx.
     */
    public void post(final String path, final Map<String, String> params, Observer<ResponseBody> observer) {
        Observable.fromCallable(new Callable<ResponseBody>() {
            @Override
            public ResponseBody call() throws Exception {
                FormBody.Builder form = new FormBody.Builder();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // A null value becomes an empty field, so every key is still sent.
                    form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                }
                Request request = new Request.Builder().url(getBaseUrl() + path).post(form.build()).build();
                // try-with-resources closes the response, which is why the body is copied into
                // memory before returning.
                try (Response response = client.newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        // A non-2xx status becomes an error, which the listener form of post turns
                        // into NET_ERROR.
                        throw new IOException("http " + response.code() + " for " + path);
                    }
                    ResponseBody body = response.body();
                    // Read here, so the main thread never touches the network
                    return ResponseBody.create(body.contentType(), body.bytes());
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * onSuccess(reply JSON text) when its "status" is "ok", onFail(errmsg) otherwise, and
     * onFail("net work on error") when the server can't be reached.
     */
    public void post(String path, Map<String, String> params, final CallBackListener<String> listener) {
        post(path, params, new Observer<ResponseBody>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(ResponseBody responseBody) {
                String text;
                JsonObject json;
                try {
                    // string() reads the in-memory copy, so the reply is consumed once here.
                    text = responseBody.string();
                    json = JsonParser.parseString(text).getAsJsonObject();
                } catch (Exception e) {
                    LogUtils.warn("unreadable reply: " + e);
                    listener.onFail(NET_ERROR);
                    return;
                }
                // Only a status of "ok" counts as success. For example,
                // {"status":"fail","errmsg":"x"} gives onFail("x"), and a reply with no errmsg
                // gives onFail with empty text.
                if (json.has("status") && "ok".equals(json.get("status").getAsString())) {
                    listener.onSuccess(text);
                } else {
                    listener.onFail(json.has("errmsg") ? json.get("errmsg").getAsString() : "");
                }
            }

            @Override
            public void onError(Throwable e) {
                LogUtils.warn("request failed: " + e);
                listener.onFail(NET_ERROR);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * The login request; the login type is already in the params.
     */
    public void login(Map<String, String> params, String type, Observer<ResponseBody> observer) {
        // The caller gets the raw body through its Observer, with no status check applied.
        post("login", params, observer);
    }
}
