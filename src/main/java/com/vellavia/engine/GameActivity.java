/*
 * Hosts the Unity player and starts the captcha and input bridges when created. The activity is
 * stored before the bridges start, configuration changes go to both captcha dialogs, and the input
 * bridge is shut down before the activity is destroyed.
 */
package com.vellavia.engine;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher activity: shows the Unity player and sets the bridges going.
 */
public class GameActivity extends AppCompatActivity {
	private MyUnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored first, so code run during the calls below already finds the activity.
		AndroidUtils.gameActivity = this;
		mUnityPlayer = new MyUnityPlayer(this);
		setContentView(mUnityPlayer);
		CaptchaUtil.Init(this);
		Captcha4Utils.InitGTCaptcha4Client(this);
		MyInputMapProvider.init(this);
		// Runs last, after the player has become the content view.
		mUnityPlayer.delayAddPhoneCallListener();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Captcha4Utils.ChangeDialogLayout(newConfig);
		CaptchaUtil.ChangeDialogLayout();
	}

	@Override
	protected void onDestroy() {
		MyInputMapProvider.destroy(this);
		super.onDestroy();
	}
}
