/*
 * Callback asked whether the app may close, then told the sign-out limit was reached.
 */
package uk.co.dralaza.mobile.workmobile;

public interface AutoSignOutListener
{
	public boolean canBeClosed();
	
	public void onAutoSignOutLimitReached();
}
