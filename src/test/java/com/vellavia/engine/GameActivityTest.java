/*
 * Launches GameActivity under Robolectric and checks what its lifecycle sets up: the content view,
 * the static activity reference, the phone listener depending on the SDK level, the input map
 * given to the Play Games input mapping client and removed on destroy, and PermissionUtil's
 * results and request codes. The telephony shadow and the input client are looked up fresh from
 * the application or activity each time. SDK_INT is a static field shared with later tests, so the
 * test that lowers it restores it in finally.
 */
package com.vellavia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.google.android.libraries.play.games.inputmapping.Input;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputAction;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputGroup;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    private static TelephonyManager telephony() {
        return (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Test
    public void showsTheUnityPlayer() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = controller.get();

        // The first child of android.R.id.content is the view the activity set as its content.
        Object content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof MyUnityPlayer);
        assertSame(activity, AndroidUtils.gameActivity);
        // At the default SDK level no phone listener is registered, unlike the test below that
        // lowers SDK_INT.
        assertNull(shadowOf(telephony()).getListener());
        assertSame(MyInputMapProvider.instance, Input.getInputMappingClient(activity).getInputMappingProvider());

        // One orientation change must add exactly one ChangeDialogLayout log; counting before and
        // after keeps earlier logs from affecting the check.
        Configuration changed = new Configuration(activity.getResources().getConfiguration());
        changed.orientation = Configuration.ORIENTATION_PORTRAIT;
        long changes = Logs.count(null, "ChangeDialogLayout");
        controller.configurationChange(changed);
        assertEquals(changes + 1, Logs.count(null, "ChangeDialogLayout"));

        // These prints only report what was built; they assert nothing.
        System.out.println("content view: " + content.getClass().getName());
        for (InputGroup group : MyInputMapProvider.instance.onProvideInputMap().groups()) {
            for (InputAction action : group.actions()) {
                System.out.println("input map: " + group.name() + " / " + action.description()
                        + " keys " + action.defaultControls().keycodes() + " mouse " + action.defaultControls().mouseButtons());
            }
        }
        System.out.println("activity list: " + ((MyApplication) RuntimeEnvironment.getApplication()).activityList);
    }

    @Test
    public void phoneListenerIsAddedBelowApi31() {
        int sdk = Build.VERSION.SDK_INT;
        // Forces SDK_INT to 30 so that setup takes the branch below API 31.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            Robolectric.buildActivity(GameActivity.class).setup();
            assertNotNull(shadowOf(telephony()).getListener());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void permissionsAreCheckedAndRequested() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // An ungranted CAMERA returns 0 without a request, and a granted permission returns 1,
        // also without one.
        assertEquals(0, PermissionUtil.RequestPermission(activity, Manifest.permission.CAMERA));
        assertNull(shadow.getLastRequestedPermission());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(1, PermissionUtil.RequestPermission(activity, Manifest.permission.RECORD_AUDIO));
        assertNull(shadow.getLastRequestedPermission());

        // READ_EXTERNAL_STORAGE returns 0 and is requested with code 10002.
        assertEquals(0, PermissionUtil.RequestPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE));
        assertEquals(10002, shadow.getLastRequestedPermission().requestCode);

        // Names joined with "|" are requested together in one call, in the given order, with code
        // 10007.
        String group = Manifest.permission.READ_MEDIA_IMAGES + "|" + Manifest.permission.READ_MEDIA_VIDEO;
        assertEquals(0, PermissionUtil.RequestPermission(activity, group));
        assertEquals(10007, shadow.getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO),
                Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions));

        // CheckPermission gives -1 for an ungranted permission, and 1 once the rationale flag for
        // it is true.
        assertEquals(-1, PermissionUtil.CheckPermission(activity, Manifest.permission.READ_MEDIA_AUDIO));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_AUDIO, true);
        assertEquals(1, PermissionUtil.CheckPermission(activity, Manifest.permission.READ_MEDIA_AUDIO));
    }

    @Test
    public void inputMapIsPublishedAndCleared() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();

        InputMap map = Input.getInputMappingClient(controller.get()).getInputMappingProvider().onProvideInputMap();
        InputGroup group = map.groups().get(0);
        // Expects one group named "Base Action" with four actions, ids 0 to 3 in order: Escape for
        // the first, and mouse buttons 5, 6 and 8 for the other three.
        assertEquals("Base Action", group.name());
        assertEquals(Arrays.asList("Close/Quit", "Zoom In", "Zoom Out", "Drag"),
                Arrays.asList(group.actions().get(0).description(), group.actions().get(1).description(),
                        group.actions().get(2).description(), group.actions().get(3).description()));
        assertEquals(Arrays.asList(0, 1, 2, 3), Arrays.asList(group.actions().get(0).id(), group.actions().get(1).id(),
                group.actions().get(2).id(), group.actions().get(3).id()));
        assertEquals(Collections.singletonList(KeyEvent.KEYCODE_ESCAPE), group.actions().get(0).defaultControls().keycodes());
        assertEquals(Arrays.asList(5, 6, 8), Arrays.asList(group.actions().get(1).defaultControls().mouseButtons().get(0),
                group.actions().get(2).defaultControls().mouseButtons().get(0), group.actions().get(3).defaultControls().mouseButtons().get(0)));
        assertTrue(map.mouseSettings().allowSensitivityAdjustment());
        assertTrue(map.mouseSettings().invertMouseMovement());

        // Destroying the activity clears the provider from the client.
        controller.destroy();
        assertNull(Input.getInputMappingClient(controller.get()).getInputMappingProvider());
    }
}
