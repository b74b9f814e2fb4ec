package com.torbetia.alexandrov.library.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {

    public enum AcquirePermissionResult {
        /** Already granted: go on at once. */
        Granted,
        /** Asked for: the answer comes to the activity's onRequestPermissionsResult. */
        Requested
    }

    /**
     * Checks a runtime permission and asks the user for it when it is missing.
     */
    public static AcquirePermissionResult acquirePermission(Activity activity, String permission, int requestCode) {
        // Below API 23 permissions are granted at install, so a permission declared in the
        // manifest reports as granted here.
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return AcquirePermissionResult.Granted;
        }

        // requestCode comes back with the answer to tell requests apart. When the user chose not
        // to be asked again, no dialog appears and the answer is a denial.
        ActivityCompat.requestPermissions(activity, new String[]{ permission }, requestCode);
        return AcquirePermissionResult.Requested;
    }
}
