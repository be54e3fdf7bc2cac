/*
 * Holds one segment's caption, text, icon id and selected value, and converts them to and from a
 * single string joined by a fixed separator.
 */
package uk.co.dralaza.mobile.workmobile;

import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.utils.Strings;

public class SegmentDataInfo {

	public String caption = "";	
	public String text = "";
	public int iconId = 0;
	public int selected = 0;
	
	String separator = "pUrPleaKiWillCoMefOryOou";

	/**
	 * Splits on every occurrence of sep: a string without sep gives one part, and a trailing sep
	 * gives an empty last part.
	 */
	Vector split(String str, String sep) {
		Vector parts = new Vector();
		do {
			int i = str.indexOf(sep);
			try {
				if (i != -1) {
					parts.addElement(str.substring(0, i));
					str = str.substring(i + (sep.length()));
				} else {
					parts.addElement(str);
					break;
				}
			} catch (Exception e) {
				break;
			}
		} while (true);
		return parts;
	}
	
	public String externaliseAsString() {
		return caption + separator + iconId + separator + selected 
				+ separator + text;
	}
	
	/**
	 * Fields are set in order, so if the icon id fails to parse, the new caption is kept but
	 * iconId, selected and text stay as they were. %20 is turned back into a space only in caption
	 * and text.
	 */
	public void internaliseFromString(String s) {
		
		Vector parts = new Vector();
		parts = split(s, separator);
		try {
			caption = parts.elementAt(0).toString();
			caption = Strings.replaceAll(caption, "%20", " ");
			iconId = Integer.parseInt(parts.elementAt(1).toString());
			selected = Integer.parseInt(parts.elementAt(2).toString());
			text = parts.elementAt(3).toString();
			text = Strings.replaceAll(text, "%20", " ");
		} catch (Exception e) {
			// malformed input leaves the remaining fields unchanged
		}
	}	
}
