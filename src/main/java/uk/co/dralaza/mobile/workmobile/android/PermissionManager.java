/*
 * Requests and checks one fixed set of eleven runtime permissions for a given activity or context.
 * requestPermission asks for the whole set under request code 101 without checking first.
 * userHasPermission reports whether every entry is currently granted.
 */
package uk.co.dralaza.mobile.workmobile.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionManager {
    /**
     * userHasPermission checks indices 0 to 10 one by one, so adding or removing an entry here
     * needs a matching change there.
     */
    private static final String[] PERMISSIONS = new String[]{Manifest.
            permission.CAMERA
            ,Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.WAKE_LOCK, Manifest.permission.GET_ACCOUNTS};

    /**
     * Differs from the code 100 used by MainActivity.requestAppPermissions, so permission results
     * from the two requests can be told apart by code.
     */
    private final static int REQUEST_CODE = 101;

    public void requestPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE);
    }

    public boolean userHasPermission(Context context) {
        int result = ContextCompat.checkSelfPermission(context, PERMISSIONS[0]);
        int result1 = ContextCompat.checkSelfPermission(context, PERMISSIONS[1]);
        int result2 = ContextCompat.checkSelfPermission(context, PERMISSIONS[2]);
        int result3 = ContextCompat.checkSelfPermission(context, PERMISSIONS[3]);
        int result4 = ContextCompat.checkSelfPermission(context, PERMISSIONS[4]);
        int result5 = ContextCompat.checkSelfPermission(context, PERMISSIONS[5]);
        int result6 = ContextCompat.checkSelfPermission(context, PERMISSIONS[6]);
        int result7 = ContextCompat.checkSelfPermission(context, PERMISSIONS[7]);
        int result8 = ContextCompat.checkSelfPermission(context, PERMISSIONS[8]);
        int result9 = ContextCompat.checkSelfPermission(context, PERMISSIONS[9]);
        int result10 = ContextCompat.checkSelfPermission(context, PERMISSIONS[10]);

        // All eleven checks must equal PERMISSION_GRANTED; a single denied entry makes the result
        // false.
        return result == PackageManager.PERMISSION_GRANTED &&
                result1 == PackageManager.PERMISSION_GRANTED &&
                result2 == PackageManager.PERMISSION_GRANTED && result3 ==
                PackageManager.PERMISSION_GRANTED&&
                result4 == PackageManager.PERMISSION_GRANTED&&
                result5 == PackageManager.PERMISSION_GRANTED&&
                result6 == PackageManager.PERMISSION_GRANTED&&
                result7 == PackageManager.PERMISSION_GRANTED&&
                result8 == PackageManager.PERMISSION_GRANTED&&
                result9 == PackageManager.PERMISSION_GRANTED&&
                result10 == PackageManager.PERMISSION_GRANTED
                ;
    }
}
