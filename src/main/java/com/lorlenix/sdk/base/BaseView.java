/*
 * T is the presenter type this screen receives and talks to.
 */
package com.lorlenix.sdk.base;

/**
 * A screen; its presenter's constructor hands itself over through setPresenter.
 */
public interface BaseView<T> {

    void setPresenter(T presenter);
}
