/*
 * Single-method callback whose send call returns a boolean result.
 */
package uk.co.dralaza.mobile.workmobile.android;

public interface BooleanRunnable {
  public boolean send();
}
