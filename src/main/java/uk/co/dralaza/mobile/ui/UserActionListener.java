package uk.co.dralaza.mobile.ui;

/**
 * Interface implemented by listeners that are interested in user actions.
 * 
 */
public interface UserActionListener {

	/**
	 * Interface callback for when a user action is detected.
	 * 
	 * @param action
	 *            The action identifier.
	 * @param source
	 *            The source that sent the action.
	 */
	void userAction(UserAction action, UserActionSource source);

	/**
	 * When true, UserActionSource logs the action and drops it instead of delivering it.
	 */
	boolean isBusy();

}
