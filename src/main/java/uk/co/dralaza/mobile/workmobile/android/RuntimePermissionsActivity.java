/*
 * Requests a set of Android runtime permissions and calls the subclass's onPermissionGranted with
 * the request code once all of them are held. That happens at once when nothing is missing, or
 * after the system dialog reports every one granted; denial produces no callback.
 */
package uk.co.dralaza.mobile.workmobile.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public abstract class RuntimePermissionsActivity extends Activity {
    private SparseIntArray mEorrorString = new SparseIntArray();

    @Override
    public void onCreate(Bundle bundle, PersistableBundle persistableBundle) {
        super.onCreate(bundle, persistableBundle);
    }

    public abstract void onPermissionGranted(int requestCode);

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so no mix of results can add up to
        // zero; for example [0, -1] sums to -1 and the callback is skipped. An empty array, as
        // when the request is interrupted, is excluded by the length check.
        int index = 0;
        int length = grantResults.length;
        int resultSum = 0;
        while (index < length) {
            resultSum += grantResults[index];
            index++;
        }
        // Every granted permission reports 0, so a zero sum means all were granted
        if (grantResults.length > 0 && resultSum == 0) {
            onPermissionGranted(requestCode);
        }
    }

    public void requestAppPermissions(String[] permissions, int errorStringId, int requestCode) {
        // Keeps the error string id per request code; reusing a code replaces the earlier entry.
        this.mEorrorString.put(requestCode, errorStringId);
        int permissionSum = 0;
        int showRationale = 0;
        for (String permission : permissions) {
            permissionSum += ContextCompat.checkSelfPermission(this, permission);
            showRationale = (showRationale == 0 && !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) ? 0 : 1;
        }
        // Any missing permission makes the sum negative, so the whole array is requested again,
        // including ones already held; an empty array sums to 0 and goes straight to
        // onPermissionGranted.
        if (permissionSum != 0) {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        } else {
            onPermissionGranted(requestCode);
        }
    }
}
