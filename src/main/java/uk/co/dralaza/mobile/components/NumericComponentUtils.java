/*
 * Pads a decimal string to 18 integer and 18 fraction digits and keeps a leading minus, e.g.
 * "-12.5" becomes "-", sixteen zeros, "12.", "5" and seventeen zeros; longer parts are kept whole,
 * not cut.
 */
package uk.co.dralaza.mobile.components;

public final class NumericComponentUtils {

	private NumericComponentUtils() {
	}
	
	public static String getZeroPaddedNumber(String val) {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		int j = 18;
		if (val.startsWith("-")) {
			sb.append("-");
			i = 1;
		}
		int k = val.indexOf('.', i);
		if (k == -1) {
			k = val.length();
		}
		int l = j - (k - i);
		if (l > 0) {
			sb.append("000000000000000000", 0, l);
		}
		sb.append(val, i, k);
		sb.append(".");
		k++;
		if (k < val.length()) {
			sb.append(val.substring(k));
			l = j - (val.length() - k);
			if (l > 0) {
				sb.append("000000000000000000", 0, l);
			}
		} else {
			sb.append("000000000000000000");
		}
		return sb.toString();
	}
}
