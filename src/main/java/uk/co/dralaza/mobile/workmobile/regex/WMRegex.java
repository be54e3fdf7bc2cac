package uk.co.dralaza.mobile.workmobile.regex;

import uk.co.dralaza.mobile.collections.Vector;

/**
 * Platform-specific regex matching. Implementations return the matched tokens in a Vector.
 */
public abstract class WMRegex {

	/**
	 * Given a string and a regular expression return a vector of the 
	 * found tokens. 
	 * 
	 * @param text		the string in which to look
	 * @param regex		the regular expression to use
	 * @return A vector of the found tokens.
	 */
    public abstract Vector getMatchedItems(String text, String regex);

}
