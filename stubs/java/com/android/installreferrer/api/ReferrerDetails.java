// Stand-in for Play Install Referrer's ReferrerDetails (installreferrer 2.x): how the app was
// installed.
package com.android.installreferrer.api;

public final class ReferrerDetails {
    private final String installReferrer;
    private final long clickSeconds;
    private final long installBeginSeconds;
    private final String installVersion;
    private final boolean instant;

    public ReferrerDetails(String installReferrer, long clickSeconds, long installBeginSeconds, String installVersion,
                           boolean instant) {
        this.installReferrer = installReferrer;
        this.clickSeconds = clickSeconds;
        this.installBeginSeconds = installBeginSeconds;
        this.installVersion = installVersion;
        this.instant = instant;
    }

    public String getInstallReferrer() {
        return installReferrer;
    }

    public long getReferrerClickTimestampSeconds() {
        return clickSeconds;
    }

    public long getInstallBeginTimestampSeconds() {
        return installBeginSeconds;
    }

    /** The store's own clock is not reachable here; the device's times stand for it. */
    public long getReferrerClickTimestampServerSeconds() {
        return clickSeconds;
    }

    public long getInstallBeginTimestampServerSeconds() {
        return installBeginSeconds;
    }

    public String getInstallVersion() {
        return installVersion;
    }

    public boolean getGooglePlayInstantParam() {
        return instant;
    }
}
