/*
 * A single no-argument callback; no account data is passed along.
 */
package com.lorlenix.sdk.api.listener;

/**
 * Told when the account was logged out from the SDK's own UI, so the game can return to its login.
 */
public interface SwitchAccountListener {

    void onLogout();
}
