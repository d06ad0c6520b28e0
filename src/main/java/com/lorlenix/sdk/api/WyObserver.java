/*
 * An RxJava Observer for requests that emit an OkHttp ResponseBody: onNext reads the body into a
 * string and keeps it, and subclasses call super.onNext first and then getBody to parse the kept
 * text with Gson. Failures are only logged here; subclasses override onError to report them to
 * their own listeners.
 */
package com.lorlenix.sdk.api;

import com.google.gson.Gson;
import com.lorlenix.sdk.utils.LogUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import okhttp3.ResponseBody;

/**
 * An observer of an SDK request that keeps the reply it receives; getBody parses it with Gson.
 */
public class WyObserver<T> implements Observer<T> {

    private final String tag;
    /**
     * Null before any reply and after a reply that could not be read.
     */
    private String text;

    public WyObserver(String tag) {
        this.tag = tag;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    /**
     * Keeps the reply text; a ResponseBody can be read only once, so it is read here.
     */
    @Override
    public void onNext(T t) {
        try {
            // If T is not a ResponseBody, the cast throws and is caught like a read failure,
            // leaving text null.
            text = ((ResponseBody) t).string();
        } catch (Exception e) {
            LogUtils.warn(tag + " unreadable reply: " + e);
            text = null;
        }
    }

    @Override
    public void onError(Throwable e) {
        LogUtils.warn(tag + " request failed: " + e);
    }

    @Override
    public void onComplete() {
    }

    /**
     * The last reply as the given class; null when there was none.
     */
    public <B> B getBody(Class<B> clazz) {
        // A fresh Gson is built for each call; text that is not valid JSON makes fromJson throw.
        return text == null ? null : new Gson().fromJson(text, clazz);
    }
}
