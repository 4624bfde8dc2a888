package com.galnotra.sdk.unity;

import android.app.Application;

/**
 * Plain stand-in for the publisher SDK's Application base class (a sign-in service, not rebuilt
 * here).
 */
public class BaseApplication extends Application {
}
