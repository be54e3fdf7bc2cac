package uk.co.dralaza.mobile.workmobile.ui.android;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

/**
 * Writes the text of a CustomEditText as HTML, as android.text.Html.toHtml does, in the tags that
 * CustomEditText.setTextHTML reads back: each line marked by a NumberIndentSpan becomes
 * &lt;li value="n"&gt; in an &lt;ol&gt;, each line marked by a BulletSpan an &lt;li&gt; in a
 * &lt;ul&gt;, and each line with a LeadingMarginSpan.Standard is put in &lt;indent&gt;. Other
 * lines are grouped in &lt;p&gt;, each ended by &lt;br&gt; when a line break follows it. Inside a
 * line, bold, italic, underline, colour, font and links become &lt;b&gt;, &lt;i&gt;, &lt;u&gt;,
 * &lt;font color&gt;, &lt;font face&gt; and &lt;a href&gt;.
 */
public final class WMHtml {

	private WMHtml() {
	}

	public static String toHtml(Spanned text) {
		StringBuilder out = new StringBuilder();
		int length = text.length();
		String openList = null;
		boolean inParagraph = false;

		int start = 0;
		while (start < length) {
			int end = indexOf(text, '\n', start, length);
			boolean lineBreak = end < length;
			// A line's list or indent span may end on its line break.
			int lineEnd = lineBreak ? end + 1 : end;

			CustomEditText.NumberIndentSpan number = (CustomEditText.NumberIndentSpan) lineSpan(text, start, lineEnd,
					CustomEditText.NumberIndentSpan.class);
			boolean bullet = number == null && lineSpan(text, start, lineEnd, BulletSpan.class) != null;
			String list = number != null ? "ol" : (bullet ? "ul" : null);

			if (openList != null && !openList.equals(list)) {
				out.append("</").append(openList).append(">");
				openList = null;
			}
			if (list != null) {
				if (inParagraph) {
					out.append("</p>\n");
					inParagraph = false;
				}
				if (openList == null) {
					out.append("<").append(list).append(">");
					openList = list;
				}
				out.append(number != null ? "<li value=\"" + number.index + "\">" : "<li>");
				withinLine(out, text, start, end);
				out.append("</li>");
			} else {
				if (!inParagraph) {
					out.append("<p>");
					inParagraph = true;
				}
				boolean indent = lineSpan(text, start, lineEnd, LeadingMarginSpan.Standard.class) != null;
				if (indent) {
					out.append("<indent>");
				}
				withinLine(out, text, start, end);
				if (indent) {
					out.append("</indent>");
				}
				if (lineBreak) {
					out.append("<br>\n");
				}
			}
			start = lineEnd;
		}

		if (openList != null) {
			out.append("</").append(openList).append(">");
		}
		if (inParagraph) {
			out.append("</p>\n");
		}
		return out.toString();
	}

	private static int indexOf(Spanned text, char c, int from, int to) {
		for (int i = from; i < to; i++) {
			if (text.charAt(i) == c) {
				return i;
			}
		}
		return to;
	}

	/**
	 * @return a span of the given kind lying over part of the line start..end, or null.
	 */
	private static Object lineSpan(Spanned text, int start, int end, Class kind) {
		Object[] spans = text.getSpans(start, end, kind);
		for (int i = 0; i < spans.length; i++) {
			if (text.getSpanStart(spans[i]) < end && text.getSpanEnd(spans[i]) > start) {
				return spans[i];
			}
		}
		return null;
	}

	/**
	 * Writes start..end, opening the tags of the character styles over each stretch before it and
	 * closing them in reverse order after it.
	 */
	private static void withinLine(StringBuilder out, Spanned text, int start, int end) {
		int next;
		for (int i = start; i < end; i = next) {
			next = text.nextSpanTransition(i, end, CharacterStyle.class);
			CharacterStyle[] spans = text.getSpans(i, next, CharacterStyle.class);
			StringBuilder closing = new StringBuilder();

			for (int j = 0; j < spans.length; j++) {
				if (text.getSpanStart(spans[j]) >= next || text.getSpanEnd(spans[j]) <= i) {
					continue;
				}
				if (spans[j] instanceof StyleSpan) {
					int style = ((StyleSpan) spans[j]).getStyle();
					if ((style & Typeface.BOLD) != 0) {
						out.append("<b>");
						closing.insert(0, "</b>");
					}
					if ((style & Typeface.ITALIC) != 0) {
						out.append("<i>");
						closing.insert(0, "</i>");
					}
				} else if (spans[j] instanceof UnderlineSpan) {
					out.append("<u>");
					closing.insert(0, "</u>");
				} else if (spans[j] instanceof ForegroundColorSpan) {
					int colour = ((ForegroundColorSpan) spans[j]).getForegroundColor() & 0xFFFFFF;
					out.append("<font color=\"#").append(String.format("%06X", Integer.valueOf(colour))).append("\">");
					closing.insert(0, "</font>");
				} else if (spans[j] instanceof TypefaceSpan && ((TypefaceSpan) spans[j]).getFamily() != null) {
					out.append("<font face=\"").append(((TypefaceSpan) spans[j]).getFamily()).append("\">");
					closing.insert(0, "</font>");
				} else if (spans[j] instanceof URLSpan) {
					out.append("<a href=\"").append(((URLSpan) spans[j]).getURL()).append("\">");
					closing.insert(0, "</a>");
				}
			}

			withinStyle(out, text, i, next);
			out.append(closing);
		}
	}

	/**
	 * Writes the characters with &lt;, &gt; and &amp; escaped, characters outside printable ASCII
	 * as numeric references, and each space after a space as &amp;nbsp; so that runs of spaces
	 * are kept.
	 */
	private static void withinStyle(StringBuilder out, Spanned text, int start, int end) {
		for (int i = start; i < end; i++) {
			char c = text.charAt(i);
			if (c == '<') {
				out.append("&lt;");
			} else if (c == '>') {
				out.append("&gt;");
			} else if (c == '&') {
				out.append("&amp;");
			} else if (c == ' ' && i > 0 && text.charAt(i - 1) == ' ') {
				out.append("&nbsp;");
			} else if (Character.isHighSurrogate(c) && i + 1 < end && Character.isLowSurrogate(text.charAt(i + 1))) {
				out.append("&#").append(Character.toCodePoint(c, text.charAt(i + 1))).append(";");
				i++;
			} else if (c > '~' || c < ' ') {
				out.append("&#").append((int) c).append(";");
			} else {
				out.append(c);
			}
		}
	}
}
