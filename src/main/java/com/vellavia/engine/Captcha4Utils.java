/*
 * Packs four captcha result strings into a JSON message with MSG_ID "TCaptchaVerify_CallBack" and
 * hands it to Lua through a Runnable given to AndroidUtils.AddUnityThread, also keeping the text
 * in lastMessage. The Activity is held in static state set by InitGTCaptcha4Client.
 */
package com.vellavia.engine;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;

import org.json.JSONObject;

public class Captcha4Utils {
	private static Activity activity;

	private static String language = "en";
	private static int timeout = 10000;
	private static boolean debug = true;
	private static boolean canceledOnTouchOutside = true;
	private static boolean logEnable;

	private static String captchaId;

	private static String lastMessage;

	public static void InitGTCaptcha4Client(Activity act) {
		activity = act;
	}

	// Forwards the captcha verification result to Lua; an all-empty result is ignored
	public static void CaptchaVerifySdkBack(String lotNumber, String passTok, String genTime, String captchaOut) {
		Log.e(captchaId, ">>>>> xyz CaptchaVerifySdkBack");

		JSONObject jsonObject = new JSONObject();
		try {
			// Only the case where all four are empty is dropped; if any one is non-empty, the
			// message is sent with the empty ones included. A null argument throws
			// NullPointerException here, which the catch below prints instead of sending.
			if(lotNumber.equals("") && passTok.equals("") && genTime.equals("") && captchaOut.equals("")){
				return;
			}

			jsonObject.put("MSG_ID", "TCaptchaVerify_CallBack");
			jsonObject.put("lotNumber", lotNumber);
			jsonObject.put("passTok", passTok);
			jsonObject.put("genTime", genTime);
			jsonObject.put("captchaOut", captchaOut);

			// The final local lets the anonymous Runnable capture the text.
			final String message = lastMessage = jsonObject.toString();
			Log.e(captchaId, ">>>>> xyz CaptchaVerifySdkBack & " + lastMessage);

			// The send is wrapped in a Runnable for AddUnityThread instead of being called
			// directly on the current thread.
			AndroidUtils.AddUnityThread(new Runnable() {
				@Override
				public void run() {
					AndroidUtils.sendMessageToLua(message);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public static void ClearWebView() {
		Log.e(captchaId, ">>>>> xyz ClearWebView");
	}

	public static void ChangeDialogLayout(Configuration newConfig) {
		Log.e(captchaId, ">>>>> xyz ChangeDialogLayout");
	}

	public static void ShowCaptchaWebView(String strJson) {
	}
}
