/*
 * Checks what the application does at start and while the game runs, using the Robolectric
 * application, which is a MyApplication. The checks cover the SDK singleton's orientation, a
 * startup log, the config file content and the pup-auth flag. They also cover the activity list as
 * activities are created and destroyed, SDK notifications and messages passed to Lua, and how
 * setSaveInfo writes its file.
 */
package com.vellavia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.base.pupauth.PupAuthManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void startSetsTheGameUp() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, LilithSDK.getInstance().getOrientation());
        // A log under the MyApplication tag that ends in ":fcm" must have been written during
        // startup.
        assertTrue(ShadowLog.getLogsForTag("MyApplication").stream().anyMatch(item -> item.msg.endsWith(":fcm")));
        assertEquals("{}", AndroidUtils.configFileContent.trim());
        assertFalse(MyApplication.launchPupAuth);
        // A page-ready event turns launchPupAuth from false to true.
        PupAuthManager.INSTANCE.onPageReady("https://auth.example/page");
        assertTrue(MyApplication.launchPupAuth);

        ActivityController<GameActivity> first = Robolectric.buildActivity(GameActivity.class).setup();
        ActivityController<GameActivity> second = Robolectric.buildActivity(GameActivity.class).setup();
        // Each created activity adds its component name and each destroy removes one copy, so two
        // instances give two entries and then one.
        String name = first.get().getComponentName().toString();
        assertEquals(2, Collections.frequency(app.activityList, name));
        second.destroy();
        assertEquals(Collections.singletonList(name), app.activityList);
        first.destroy();
        assertTrue(app.activityList.isEmpty());
    }

    @Test
    public void sdkNotificationReachesLua() throws Exception {
        LilithSDK.getInstance().notifyObservers("LoginSuccess", "{\"uid\":7}");

        // The notification reaches Lua wrapped as JSON, with its name as MSG_ID and its payload as
        // an escaped string under data.
        Logs.await(Logs.LUA, "{\"MSG_ID\":\"LoginSuccess\",\"data\":\"{\\\"uid\\\":7}\"}");
    }

    @Test
    public void luaMessageIsSentOffTheCallersThread() throws Exception {
        // A one-slot array lets the lambda record the thread it ran on.
        Thread[] sender = new Thread[1];
        AndroidUtils.AddUnityThread(() -> {
            sender[0] = Thread.currentThread();
            AndroidUtils.sendMessageToLua("{\"MSG_ID\":\"Ping\"}");
        });

        Logs.await(Logs.LUA, "{\"MSG_ID\":\"Ping\"}");
        assertNotSame(Thread.currentThread(), sender[0]);
    }

    @Test
    public void setSaveInfoReplacesTheFile() throws Exception {
        // setSaveInfo writes sv.txt under /data/data/<package>. The folder is removed afterwards
        // only if this test created it. The first call, with no file present, returns false; the
        // second replaces the file and returns true.
        File folder = new File("/data/data/" + RuntimeEnvironment.getApplication().getPackageName());
        File saved = new File(folder, "sv.txt");
        boolean created = folder.mkdirs();
        saved.delete();
        try {
            assertFalse(MyApplication.setSaveInfo("first"));
            assertTrue(MyApplication.setSaveInfo("second"));
            assertEquals("second", new String(Files.readAllBytes(saved.toPath())));
        } finally {
            saved.delete();
            if (created) {
                folder.delete();
            }
        }
    }
}
