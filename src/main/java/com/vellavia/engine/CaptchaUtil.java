/*
 * Builds JSON messages for captcha events and passes each to Lua through a Runnable handed to
 * AndroidUtils.AddUnityThread, storing the latest text in lastMessage. There are two kinds of
 * message: a verify result carrying challenge, validate and seccode, and a loaded notice.
 * ShowCaptchaWebView parses a JSON config and reads its "lang" field. Init must run first, because
 * ShowCaptchaWebView, DealCaptchaVerifyResult and ClearWebView call runOnUiThread on the stored
 * Activity, which throws NullPointerException while it is null.
 */
package com.vellavia.engine;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptchaUtil {
	private static String TAG = "GeeTest";

	private static Activity activity;

	private static JSONObject api1JsonObject;

	private static boolean bResultOK = false;
	private static String strResultJson;
	private static String language = "en";
	
	private static String lastMessage = "";

	public static void Init(Activity act){
		activity = act;
	}

	/**
	 * JSONObject.put removes the key when given a null value, so a null argument leaves that field
	 * out of the message. Any exception is swallowed and nothing is sent.
	 */
	public static void CaptchaVerifySdkBack(String challenge, String validate, String seccode) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("MSG_ID", "TCaptchaVerify_CallBack");
			jsonObject.put("challenge", challenge);
			jsonObject.put("validate", validate);
			jsonObject.put("seccode", seccode);

			final String message = lastMessage = jsonObject.toString();

			AndroidUtils.AddUnityThread(new Runnable() {
				@Override
				public void run() {
					AndroidUtils.sendMessageToLua(message);
				}
			});
		} catch (Exception e) {
		}
	}

	public static void CaptchaVerifyLoaded() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("MSG_ID", "TCaptchaVerify_Loaded");

			final String message = lastMessage = jsonObject.toString();

			AndroidUtils.AddUnityThread(new Runnable() {
				@Override
				public void run() {
					AndroidUtils.sendMessageToLua(message);
				}
			});
		} catch (Exception e) {
		}
	}

	public static void ShowCaptchaWebView(final String data) {
		try {
			// api1JsonObject is replaced before "lang" is read. If data has no "lang" key,
			// getString throws, and the method returns with the new object stored while language
			// keeps its previous value. Invalid JSON returns before either field changes, and
			// ClearWebView is skipped in both cases.
			api1JsonObject = new JSONObject(data);
			language = api1JsonObject.getString("lang");
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		ClearWebView();

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	public static void DealCaptchaVerifyResult(boolean result){
		// The flag is written on the calling thread before anything is posted to the UI thread.
		bResultOK = result;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	public static void ClearWebView(){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	public static void ChangeDialogLayout(){
	}
}
