package com.norvinor.appdirectload.Util;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.norvinor.appdirectload.loader.DirectoryLoader;

public class PermissionHelper {

    private Activity activity;
    private DirectoryLoader callback;


    public PermissionHelper(Activity activity, DirectoryLoader callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * 请求权限
     */
    public void requestPermissions() {
        String[] permissions = callback.getPermissions();

        String[] filterDeniedPermissions = PermissionUtil.filterDeniedPermissions(activity, permissions);
        if (filterDeniedPermissions != null && filterDeniedPermissions.length > 0) {
            PermissionUtil.requestPermissions(activity, filterDeniedPermissions, callback.getRequestCode());
        } else {
            callback.start();
        }
    }

    /**
     * 请求权限结果
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Accepts both the code used in requestPermissions and 1210. A single denial, or no results
        // from a cancelled request, calls stop().
        // Returns false for other codes so the caller can route them elsewhere.
        if (requestCode == callback.getRequestCode() || requestCode == 1210) {
            boolean result = grantResults.length > 0;
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    result = false;
                    break;
                }
            }

            if (result) {
                callback.start();
            } else {
                callback.stop();
            }
            return true;
        }
        return false;
    }
}
