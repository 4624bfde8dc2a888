/*
 * Maps permission names, and one '|'-joined pair, to fixed request codes. RequestPermission checks
 * each part of its argument through CheckPermission. If any part is not granted, it asks the
 * activity for all parts, using the code looked up by the whole original string.
 */
package com.vellavia.engine;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

public class PermissionUtil {
    /**
     * Keys must match the caller's exact string. The pair key matches only the order images|video,
     * and codes 10003 to 10007 exist only on API 33 and later.
     */
    static public HashMap<String, Integer> REQUEST_CODE_MAP = new HashMap<String, Integer>();

    static {
        REQUEST_CODE_MAP.put(Manifest.permission.RECORD_AUDIO, 10001);
        REQUEST_CODE_MAP.put(Manifest.permission.READ_EXTERNAL_STORAGE, 10002);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            REQUEST_CODE_MAP.put(Manifest.permission.POST_NOTIFICATIONS, 10003);
            REQUEST_CODE_MAP.put(Manifest.permission.READ_MEDIA_IMAGES, 10004);
            REQUEST_CODE_MAP.put(Manifest.permission.READ_MEDIA_VIDEO, 10005);
            REQUEST_CODE_MAP.put(Manifest.permission.READ_MEDIA_AUDIO, 10006);
            REQUEST_CODE_MAP.put(Manifest.permission.READ_MEDIA_IMAGES + "|" + Manifest.permission.READ_MEDIA_VIDEO, 10007);
        }
    }

    // Returns 1 if every permission in the '|'-separated list is granted, otherwise 0.
    public static int RequestPermission(Context context, String permission) {

        String[] permissions = permission.split("\\|");
        boolean granted = true;
        for (int i = 0; i < permissions.length; i++) {
            String item = permissions[i];
            // After one failure, the remaining parts are not checked. A CheckPermission result of
            // 1 also counts as not granted.
            if (!granted || CheckPermission(context, item) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            return 1;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Lookup uses the full string, so "READ_MEDIA_VIDEO|READ_MEDIA_IMAGES" finds no code
            // and returns 0 without any request.
            Integer code = REQUEST_CODE_MAP.get(permission);
            if (code == null) {
                return 0;
            }
            ((AppCompatActivity) context).requestPermissions(permissions, code);
        }
        return 0;
    }

    public static int CheckPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return PackageManager.PERMISSION_GRANTED;
        }

        int ret = context.checkSelfPermission(permission);
        // The rationale check uses AndroidUtils.gameActivity, not the context argument.
        boolean showRationale = AndroidUtils.gameActivity.shouldShowRequestPermissionRationale(permission);
        if (ret == PackageManager.PERMISSION_DENIED && showRationale) {
            // 1 separates "denied, rationale should be shown" from plain PERMISSION_DENIED (-1)
            // and PERMISSION_GRANTED (0).
            ret = 1;
        }
        return ret;
    }
}
