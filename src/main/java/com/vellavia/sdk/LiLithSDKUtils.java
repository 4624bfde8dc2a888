/*
 * Registers one observer with the publisher SDK. Each notification becomes a JSON object such as
 * {"MSG_ID": event, "data": data}, which is queued on the shared UnityThread and then sent to Lua.
 */
package com.vellavia.sdk;

import com.galnotra.sdk.LilithSDK;
import com.vellavia.engine.AndroidUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards the publisher SDK's notifications to Lua as JSON messages keyed by MSG_ID.
 */
public class LiLithSDKUtils {
	private static final LiLithSDKUtils instance = new LiLithSDKUtils();

	public static LiLithSDKUtils getInstance() {
		return instance;
	}

	public void addMSDKObserver() {
		LilithSDK.getInstance().addSDKObserver(new LilithSDK.Observer() {
			@Override
			public void onNotify(String event, String data) {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("MSG_ID", event);
					jsonObject.put("data", data);
				} catch (JSONException e) {
					// If building the JSON fails, the event is dropped and nothing reaches Lua.
					return;
				}
				final String message = jsonObject.toString();
				// Queued on the single UnityThread, so messages reach Lua one at a time in the
				// order they arrived.
				AndroidUtils.AddUnityThread(new Runnable() {
					@Override
					public void run() {
						AndroidUtils.sendMessageToLua(message);
					}
				});
			}
		});
	}
}
