/*
 * Wraps the runtime-permission calls of API 23 so callers can invoke them on any Android version.
 */
package com.norvinor.appdirectload.Util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

public class PermissionUtil {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Below API 23 nothing is requested and no result callback follows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }

    public static String[] filterDeniedPermissions(Context context, String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> list = new ArrayList<>();
            for (String permission : permissions) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) list.add(permission);
            }
            // Returns only a non-empty array of denied permissions, or null when none are denied
            // or below API 23.
            if (list.size() > 0) {
                return list.toArray(new String[list.size()]);
            }
        }
        return null;
    }
}
