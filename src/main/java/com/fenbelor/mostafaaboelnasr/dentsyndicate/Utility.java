package com.fenbelor.mostafaaboelnasr.dentsyndicate;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Permission check before a picture is picked from the gallery.
 */
public class Utility {
    /**
     * The request code that NewsFragment.onRequestPermissionsResult handles.
     */
    public static final int REQUEST_READ_IMAGES = 123;

    /**
     * Returns true when the app may read the picked image; otherwise asks for the permission with
     * request code REQUEST_READ_IMAGES and returns false, and the answer arrives in
     * onRequestPermissionsResult.
     */
    public static boolean checkPermission(Activity activity) {
        // Below Android 6 permissions are granted at install, so there is nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // From Android 13 on, images are read with READ_MEDIA_IMAGES instead of
        // READ_EXTERNAL_STORAGE.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The request is asynchronous. False means "not yet", not "refused".
        ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_READ_IMAGES);
        return false;
    }
}
