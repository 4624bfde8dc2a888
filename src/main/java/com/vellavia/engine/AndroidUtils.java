package com.vellavia.engine;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * What the bridges share: the game's activity, the thread that stands for Unity's thread, the
 * send to Lua and the config file.
 */
public class AndroidUtils {
	private static final String TAG = "AndroidUtils";

	private static final String UNITY_GAME_OBJECT = "AndroidBridge";
	private static final String UNITY_METHOD = "OnAndroidMessage";
	private static final String CONFIG_FILE = "config.json";

	/**
	 * Set by GameActivity when it is created.
	 */
	public static Activity gameActivity;

	/**
	 * The text of the config file, read at app start; Lua reads it from here.
	 */
	public static String configFileContent = "";

	// Runnables run one at a time, in the order they were added.
	private static final ExecutorService unityThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "UnityThread");
			thread.setDaemon(true);
			return thread;
		}
	});

	public static void AddUnityThread(Runnable runnable) {
		unityThread.execute(runnable);
	}

	public static void sendMessageToLua(String message) {
		UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_METHOD, message);
	}

	public static void ReadConfigFile(Context context) {
		try (InputStream in = context.getAssets().open(CONFIG_FILE)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			configFileContent = out.toString("UTF-8");
		} catch (IOException e) {
			Log.e(TAG, "ReadConfigFile: " + e.getMessage());
		}
	}
}
