package com.unity3d.player;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Plain stand-in for the Unity engine's player view; the engine itself is not part of this
 * project. It registers the call-state listener as the engine does while it starts, and logs
 * each message sent to the game's scripts under the tag "Unity".
 */
public class UnityPlayer extends FrameLayout {
    private static final String TAG = "Unity";

    public UnityPlayer(Context context) {
        super(context);
        addPhoneCallListener();
    }

    protected void addPhoneCallListener() {
        TelephonyManager telephony = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        telephony.listen(new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                Log.d(TAG, "call state " + state);
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.d(TAG, gameObject + "." + method + ": " + message);
    }
}
