// Stand-in for Play Install Referrer's InstallReferrerClient (installreferrer 2.x). The referrer
// comes from the store app on a device; here it is the one a test sets (setReferrer). With none
// set the connection answers FEATURE_NOT_SUPPORTED, as on a device without the store. Answers
// come on the main thread.
package com.android.installreferrer.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

public final class InstallReferrerClient {
    /**
     * Only two codes exist here; the library also defines codes such as SERVICE_UNAVAILABLE and
     * DEVELOPER_ERROR.
     */
    public interface InstallReferrerResponse {
        int OK = 0;
        int FEATURE_NOT_SUPPORTED = 2;
    }

    private static volatile ReferrerDetails referrer;
    private volatile boolean connected;

    private InstallReferrerClient() {
    }

    /** Test hook: the referrer the store reports for this install, null for none. */
    public static void setReferrer(ReferrerDetails details) {
        referrer = details;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    /**
     * onInstallReferrerServiceDisconnected is never called here, unlike the library, which calls
     * it when the store's service drops.
     */
    public void startConnection(final InstallReferrerStateListener listener) {
        final boolean available = referrer != null;
        connected = available;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInstallReferrerSetupFinished(available ? InstallReferrerResponse.OK
                        : InstallReferrerResponse.FEATURE_NOT_SUPPORTED);
            }
        });
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        if (!connected) {
            throw new IllegalStateException("not connected");
        }
        return referrer;
    }

    public void endConnection() {
        connected = false;
    }
}
