/*
 * Asks an activity for runtime permissions and turns the system's answer into a granted or denied
 * callback. requestPermissions asks only for what is not yet granted and keeps the callback in one
 * static slot. The activity must pass its onRequestPermissionsResult on to handlePermissionResult,
 * which empties the slot and reports. Two helpers check for a refusal the user cannot be asked
 * about again and open the app's system settings page.
 */
package com.example.registration.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions and hands the answer to the caller's callback.
 */
public class PermissionUtils {
    private static final int PERMISSION_REQUEST_CODE = 200;

    /**
     * Only one request can wait at a time. A second call made before the answer replaces this
     * callback, and the first callback is then never called.
     */
    private static PermissionCallback pendingCallback;

    public interface PermissionCallback {
        void onPermissionGranted();

        void onPermissionDenied(List<String> deniedPermissions);
    }

    public static void requestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            // When everything is already granted, the callback runs at once inside this call and
            // no system dialog is shown.
            callback.onPermissionGranted();
            return;
        }
        pendingCallback = callback;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
    }

    public static void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Empty results: the request was interrupted, the callback waits for the next answer
        if (requestCode != PERMISSION_REQUEST_CODE || pendingCallback == null || grantResults.length == 0) {
            return;
        }
        PermissionCallback callback = pendingCallback;
        // The slot is cleared before the callback runs, so a callback that starts a new request
        // does not have its new slot wiped afterwards.
        pendingCallback = null;

        List<String> denied = new ArrayList<>();
        // Denied names keep the order of the answer. For example, CAMERA granted and RECORD_AUDIO
        // denied give a denied list of just RECORD_AUDIO.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (denied.isEmpty()) {
            callback.onPermissionGranted();
        } else {
            callback.onPermissionDenied(denied);
        }
    }

    public static boolean isPermissionPermanentlyDenied(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
