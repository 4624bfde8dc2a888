package com.galnotra.sdk.base.pupauth;

/**
 * Plain stand-in for the publisher SDK's page manager (a sign-in service, not rebuilt here). It
 * keeps the registered callback; onPageReady is the call the SDK itself makes when its page is
 * ready to show.
 */
public class PupAuthManager {
    public static final PupAuthManager INSTANCE = new PupAuthManager();

    private PupAuthNotifyCallback callback;

    private PupAuthManager() {}

    public void registerPupAuthCallback(PupAuthNotifyCallback callback) {
        this.callback = callback;
    }

    public void onPageReady(String url) {
        if (callback != null) {
            callback.onReadyShow(url);
        }
    }
}
