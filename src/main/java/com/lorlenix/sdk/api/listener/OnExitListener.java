/*
 * A single no-argument callback; nothing is returned to the SDK.
 */
package com.lorlenix.sdk.api.listener;

/**
 * Called when the user confirms leaving the game.
 */
public interface OnExitListener {

    void onExit();
}
