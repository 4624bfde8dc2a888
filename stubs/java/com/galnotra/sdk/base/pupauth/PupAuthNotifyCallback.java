package com.galnotra.sdk.base.pupauth;

/**
 * Plain stand-in for the publisher SDK's page callback (a sign-in service, not rebuilt here).
 */
public interface PupAuthNotifyCallback {
    void onReadyShow(String url);
}
