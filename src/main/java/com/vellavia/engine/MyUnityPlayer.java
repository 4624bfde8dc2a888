package com.vellavia.engine;

import android.content.Context;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class MyUnityPlayer extends UnityPlayer {
  /**
   * Init the UnityPlayer.
   *
   * @param context The Activity or ContextWrapper.
   */
  public MyUnityPlayer(Context context) {
    super(context);
  }

  // The listener is registered later through delayAddPhoneCallListener.
  @Override
  protected void addPhoneCallListener() {
  }

  /**
   * The listener is added only below API 31. On 31 and later this does nothing.
   */
  protected void delayAddPhoneCallListener(){
    if( Build.VERSION.SDK_INT < 31)
    {
      super.addPhoneCallListener();
    }
  }
}
