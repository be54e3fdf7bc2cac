/*
 * Callback that receives an Android activity result: the request code, the result code and the
 * returned Intent.
 */
package uk.co.dralaza.mobile.workmobile.android;

import android.content.Intent;

public interface ActivityResultListener {
  public void onActivityResult(int requestCode, int resultCode, Intent data);
}
