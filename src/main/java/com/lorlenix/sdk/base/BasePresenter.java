/*
 * The presenter half of the screen pattern that BaseView completes.
 */
package com.lorlenix.sdk.base;

/**
 * A screen's presenter; start() runs its first step.
 */
public interface BasePresenter {

    void start();
}
