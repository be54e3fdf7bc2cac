package uk.co.dralaza.mobile.workmobile.ui.android;

/**
 * Listener notified when the Android activity is resumed.
 */
public interface ActivityResumeListener
{
  /**
   * Called when the Android activity is resumed.
   */
  public void handleResume ();
}
