package uk.co.dralaza.mobile.workmobile.ui.android;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.workmobile.regex.WMRegex;

public class WMRegexAnd extends WMRegex {
    /**
     * Collects the trimmed first group of each match, in the order found.
     */
    public Vector getMatchedItems(String text, String regex) {

        // Stays empty, and is still returned, when the text has no match.
        Vector matches = new Vector();
        // compile the regular expression pattern
        Pattern pattern = Pattern.compile(regex);
// match the pattern against the text, and loop through all matches

        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            String match = matcher.group(1).trim();
            matches.addElement(match);
        }
        return matches ;

    }
}
