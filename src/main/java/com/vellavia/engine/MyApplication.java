/*
 * Tracks the app's activities and starts the SDK pieces the game needs. onCreate registers
 * lifecycle callbacks that keep activityList in step with created and destroyed activities. It
 * then sets landscape orientation, registers the SDK observer and publishes the static instance.
 * After that it caches the push type, reads the config and hooks the auth callback that raises
 * launchPupAuth. The static getSaveInfo/setSaveInfo pair reads and replaces a small text file in
 * the app's data directory. CheckIsDoNeteasyDefence probes three asset names and caches a positive
 * result.
 */
package com.vellavia.engine;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.vellavia.sdk.LiLithSDKUtils;
import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.base.pupauth.PupAuthManager;
import com.galnotra.sdk.base.pupauth.PupAuthNotifyCallback;
import com.galnotra.sdk.unity.BaseApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class MyApplication extends BaseApplication {
    /**
     * Published near the end of onCreate; the static save-file helpers dereference it.
     */
    static MyApplication instance = null;
    /**
     * Component names of activities created and not yet destroyed, in creation order; the same
     * name can appear more than once.
     */
    public List<String> activityList = null;
    /**
     * Cache filled by getPushType; while it is empty, the next call reads the manifest again.
     */
    private static String pushType = "";
    /**
     * Cleared on every onCreate and raised only by the auth callback's onReadyShow.
     */
    public static boolean launchPupAuth = false;

    public static boolean usenetease_protect = true;
    boolean isDoNeteasyDefence = false;
    private boolean hasinisNeteasyDefence = false;
    private Timer myTimer;

    /**
     * Reads the whole file and puts "\n" after every line, including the last, so a file holding
     * "a\nb" comes back as "a\nb\n". A missing file or any read error gives "".
     */
    private static String getSaveInfo() {
        String result = "";

        // Depends on instance, which onCreate assigns, so calling this earlier throws
        // NullPointerException before the try.
        String filePath = "/data/data/" + instance.getPackageName() + "/sv.txt";
        File saveFile = new File(filePath);

        try {
            if(saveFile.exists())
            {
                StringBuffer sb = new StringBuffer();
                FileReader fr = new FileReader(saveFile);
                BufferedReader bf = new BufferedReader(fr);
                String str;
                while ((str = bf.readLine()) != null) {
                    sb.append(str);//append()方法不会自动换行，调用append后，字符串会紧密的连在一起
                    sb.append("\n");
                }
                bf.close();
                fr.close();

                result = sb.toString();
                Log.d("netease", "getSaveInfo");
            }
        }catch (Exception e)
        {

        }
        return result;
    }

    /**
     * Overwrites the file with content. It returns true only when an older file existed and was
     * deleted first. Write errors are swallowed, so true does not mean the write succeeded.
     */
    public static boolean setSaveInfo(String content) {
        boolean needRestoreTs = false;
        String filePath = "/data/data/" + instance.getPackageName() + "/sv.txt";
        File saveFile = new File(filePath);
        try {
            if (saveFile.exists()) {
                saveFile.delete();
                needRestoreTs = true;
            }

            saveFile.createNewFile();
            FileWriter fw = new FileWriter(saveFile);
            fw.write(content);
            fw.close();

            Log.d("netease", "setSaveInfo");
        }catch (Exception e)
        {
        }
        return needRestoreTs;
    }

    /**
     * Fixed answer that does not depend on the value getPushType resolves.
     */
    static public boolean isUmengPush()
    {
        return false;
    }

    static public boolean isFcmPush()
    {
        return true;
    }
    /**
     * Returns the cached value if it has at least two characters. Otherwise it reads the
     * "pushtype" manifest meta-data and keeps only values of two or more characters, falling back
     * to "umeng". For example, a one-character value "x" is ignored and gives "umeng". A missing
     * meta-data bundle throws inside the try and also ends in the fallback.
     */
    private String getPushType()
    {

        if( pushType.length() > 1)
        {
            Log.d("MyApplication", "pushType:"+pushType);

            return pushType;
        }

        try {

            ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            String msg = appInfo.metaData.getString("pushtype");

            if(msg != null && msg.length() > 1)
            {
                pushType =  msg ;

            }
        } catch (Exception e) {
        }

        if(pushType.length() < 2)
        {
            pushType = "umeng";
        }
        Log.d("MyApplication", "pushType1:"+pushType);

        return pushType;
    }

    /**
     * Only a true result is cached, so a false result re-probes the assets on every call.
     */
    private boolean CheckIsDoNeteasyDefence() {
        if(isDoNeteasyDefence)
        {
            return true;
        }

        try {
            InputStream is1 = null;
            InputStream is2 = null;
            InputStream is3 = null;

            try {
                is1 = getAssets().open("showmore_noddbasocuc.png");
            } catch (Exception e) {
            }

            try {
                is2 = getAssets().open("frame_for_crowna812_3e9.png");
            } catch (Exception e) {
            }

            try {
                is3 = getAssets().open("neteasy.png");
            } catch (Exception e) {
            }

            // The streams are opened only to test that the assets exist, so each one is closed at
            // once; null slots are skipped.
            for (InputStream is : new InputStream[] {is1, is2, is3}) {
                try {
                    if (is != null) is.close();
                } catch (Exception e) {
                }
            }

            // Any one of the three assets being present is enough for true.
            if(is1 == null && is2 == null && is3 == null)
            {
                return false;
            }

            isDoNeteasyDefence = true;
            return true;
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        launchPupAuth = false;
        // Must exist before the callbacks are registered, because onActivityCreated appends to it.
        activityList = new ArrayList<>();

        registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                        activityList.add(activity.getComponentName().toString());
                        Log.d("ActivityLifecycle", "onActivityCreated, add to stack " + activity.getComponentName().toString());
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {

                    }

                    @Override
                    public void onActivityResumed(Activity activity) {

                    }

                    @Override
                    public void onActivityPaused(Activity activity) {

                    }

                    @Override
                    public void onActivityStopped(Activity activity) {

                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        // The loop keeps the last match, so with duplicates the newest entry goes.
                        // For example, [A, B, A] with A destroyed removes index 2 and leaves [A,
                        // B].
                        int index = -1;
                        for (int i = 0; i < activityList.size(); i ++) {
                            String destroyedName = activity.getComponentName().toString();
                            if(destroyedName != null && destroyedName.equals(activityList.get(i))) {
                                index = i;
                            }
                        }
                        // An activity created before registration has no entry, so the list is
                        // left unchanged.
                        if(index < 0 || index >= activityList.size()) {
                            return;
                        }
                        Log.d("ActivityLifecycle", "onActivityDestroyed, remove form stack " + activityList.get(index));
                        activityList.remove(index);
                    }
                }
        );

        // 设置显示为横屏
        LilithSDK.getInstance().setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        LiLithSDKUtils.getInstance().addMSDKObserver();

        instance = this;

        // The result is discarded; the call only fills the static pushType cache.
        getPushType();

        AndroidUtils.ReadConfigFile(this);

        PupAuthManager.INSTANCE.registerPupAuthCallback( new PupAuthNotifyCallback() {
            @Override
            public void onReadyShow(String url) {
                Log.d("PupAuth", "onReadyShow with url " + url);
                launchPupAuth = true;
            }
        });

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Runs in attachBaseContext so that classes in secondary dex files can be loaded before
        // onCreate.
        MultiDex.install(this);
    }

    public void initNeteasyDefence() {
    }

}
