/*
 * A rich-text EditText that turns HTML into Android spans, lets the user toggle bold, italic and
 * underline, and keeps bullet, indent and numbered-list paragraph spans in step with typing.
 * setTextHTML parses through Html.fromHtml with this object as tag handler, so list items and
 * indents become marker spans that handleTag opens and closes. The inner DWTextWatcher records the
 * selection and length before each edit. After the edit it extends the active paragraph mode onto
 * each line ended with Enter, applies the toggle buttons' styles to the inserted text and checks
 * the character limit. onSelectionChanged reads the spans around the cursor to set the toggle
 * buttons and StyleListener, and renumberSpans rewrites every NumberIndentSpan index from its
 * position and numberingStart.
 */
package uk.co.dralaza.mobile.workmobile.ui.android;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.text.style.BulletSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.ToggleButton;

import java.lang.reflect.Field;

import org.xml.sax.XMLReader;

import uk.co.dralaza.mobile.components.RichTextModel;
import uk.co.dralaza.mobile.workmobile.android.R;
import uk.co.dralaza.mobile.workmobile.ui.android.components.FormattedTextEditor;
import uk.co.dralaza.mobile.workmobile.ui.android.components.MaxRichTextListener;
import uk.co.dralaza.mobile.workmobile.ui.android.components.RichTextPeer;

/**
 * <b>The custom android edit text.</b> <br>
 * <br>
 * - supports html parsing.<br>
 * - enables links clicks within an html string.
 */
public class CustomEditText extends EditText implements Html.TagHandler {
	/**
	 * Callbacks fired from onKeyPreIme: close for the back key, show for any other key, and only
	 * when one has been set through setEventBack.
	 */
	public interface EventBack {
		void close();

		void show();
	}

	/**
	 * Codes passed to toggleStyle; its switch handles only the first three, so the size and colour
	 * codes fall through without effect.
	 */
	public static final int STYLE_BOLD = 0;
	public static final int STYLE_ITALIC = 1;
	public static final int STYLE_UNDERLINED = 2;
	public static final int INCREASE_SIZE = 3;
	public static final int DECREASE_SIZE = 4;
	public static final int CHANGE_COLOUR = 5;

	private EventBack eventBack;
	private Html.ImageGetter imageGetter;

	/**
	 * Registered in initialize, so every constructor attaches the same watcher to the text.
	 */
	DWTextWatcher textWatcher = new DWTextWatcher();
	/**
	 * Filled by the watcher around each edit; afterTextChanged compares them to tell an insertion
	 * (after greater) from a deletion.
	 */
	int lengthBeforeChange = 0;
	int lengthAfterChange = 0;
	/**
	 * Selection captured in beforeTextChanged; the paragraph modes only extend a span when the
	 * cursor has not moved back past this point.
	 */
	int selectionEndBeforeChange = 0;
	int selectionStartBeforeChange;
	/**
	 * Parse state for handleTag: an opening ol sets ordered mode and restarts the sequential
	 * counter at 1, an opening ul clears ordered mode.
	 */
	private boolean inOrderedTag = false;
	private int numberingVal = 1;
	/**
	 * Number chosen when an li opened, reused when the same item closes so both tags agree.
	 */
	int listItemNumber = 1;

	/**
	 * Receives on and off notifications for styles and list modes; most calls check it for null
	 * first.
	 */
	StyleListener styleListener = null;
	private int currentColor = 0xFFFFFFFF;

	/**
	 * Set when a list or indent is requested with an empty selection; while set, the watcher
	 * formats each line the user finishes with Enter.
	 */
	private boolean inIndentMode = false;
	private boolean inNumberingMode = false;
	private boolean inBulletMode = false;
	private boolean inDoubleMode = false;
	/**
	 * Next number used while typing in numbering mode; handleNumberingMode passes currentNumber -
	 * 1 and applyNumbering stores number + 1, so the new item shows currentNumber until
	 * renumbering.
	 */
	private int currentNumber = 1;
	private ToggleButton boldToggle;
	private ToggleButton italicsToggle;
	private ToggleButton underlineToggle;
	/**
	 * Limit compared with RichTextModel's visible character count after each edit; going over only
	 * notifies maxRichTextListener.
	 */
	int maxCharacters = 0;
	MaxRichTextListener maxRichTextListener = null;
	Context context;
	/**
	 * True only while super.onKeyDown runs, so onSelectionChanged can skip its list-mode checks
	 * for cursor moves caused by a key press.
	 */
	boolean inKeyDown = false;
	/**
	 * Cursor position from the previous selection change; moves of one character or less from it
	 * do not re-evaluate bullet or numbering mode.
	 */
	int lastSelectionStart = -1;
	/**
	 * Cursor start from the previous selection change, used to require a jump of more than two
	 * characters before numbering mode is switched off.
	 */
	int lastCursorPosition = 0;
	/**
	 * Base number for renumberSpans; -1 means unset, in which case the first span's index becomes
	 * the base.
	 */
	int numberingStart = -1;
	/**
	 * When the line count reaches maxLines - 1 the watcher decides RichTextPeer.allowScrolling
	 * from the view's screen position.
	 */
	public int maxLines;

	/**
	 * Runs initialize first, then adds no-suggestions and filter variation to the input type the
	 * view already has.
	 */
	public CustomEditText(Context context, int maxCharacters, int maxLines) {
		super(context);
		boolean premexKnobble = FormattedTextEditor.premexKnobble;

		this.context = context;
		initialize(maxCharacters, maxLines);

		int flags = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_FILTER;

		setInputType(this.getInputType() | flags);
	}

	/**
	 * Also pins text to the top and resets the typeface to normal before adding the same input
	 * type flags.
	 */
	public CustomEditText(Context context, int maxCharacters, int maxLines,
			AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setGravity(Gravity.TOP);
		setTypeface(null, Typeface.NORMAL);

		int flags = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_FILTER;

		setInputType(this.getInputType() | flags);
		initialize(maxCharacters, maxLines);
	}

	/**
	 * Unlike the other constructors, leaves the input type as the style and attributes set it.
	 */
	public CustomEditText(Context context, int maxCharacters, int maxLines,
			AttributeSet bs, int ds) {
		super(context, bs, ds);
		this.context = context;
		initialize(maxCharacters, maxLines);
	}

	/**
	 * Reversed bounds are swapped first because a selection can be anchored at either end.
	 */
	private void applyFont(String font, int start, int end) {

		if (start > end) {
			int temp = end;
			end = start;
			start = temp;
		}

		TypefaceSpan fontSpan = new TypefaceSpan(font);
		Spannable s = getText();

		// Exclusive at the start and inclusive at the end, so text typed right after the range
		// takes the font while text typed before it does not.
		s.setSpan(fontSpan, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
	}

	/**
	 * Setting the base and renumbering means every numbered item in the text is shifted, not only
	 * those after the cursor.
	 */
	private void applyNumberingAllOverStartingWith(int start) {
		numberingStart = start;
		renumberSpans();
	}

	/**
	 * Bubble-sorts the spans by their recorded start and numbers them consecutively from start,
	 * without changing numberingStart; the query stops one character short of the end.
	 */
	private void applyNumberingAllOverStartingWithOLD(int start) {

		int currentNumber = start;
		int length = getText().length() - 1;
		Editable s = getText();
		NumberIndentSpan[] span = s.getSpans(0, length,
				NumberIndentSpan.class);
		for (int sortindex = 0; sortindex < span.length; sortindex++) {
			for (int insidesort = 0; insidesort < span.length - 1; insidesort++) {
				if (span[insidesort].start > span[insidesort + 1].start) {
					NumberIndentSpan tempspan = span[insidesort];
					span[insidesort] = span[insidesort + 1];
					span[insidesort + 1] = tempspan;
				}
			}
		}
		if (span.length > 0) {

			for (int loop = 0; loop < span.length; loop++) {
				span[loop].index = currentNumber++;
			}
		}
	}

	private void boldButtonClick(int start, int end) {
		handleStyleSpannable(start, end, Typeface.BOLD);
	}

	/**
	 * Toggles one StyleSpan style over start..end. Every matching span touching the range is
	 * removed and any part of it reaching outside the range is put back, so the style is cleared
	 * from exactly the range. Only when no matching span was found is a new span added. Example:
	 * bold over 2..10 with 4..6 selected leaves bold on 2..4 and 6..10.
	 */
	private void handleStyleSpannable(int start, int end, int style) {
		Spannable s = getText();
		StyleSpan[] span = s.getSpans(start, end, StyleSpan.class);
		boolean alreadyThere = false;
		int actualStart = -1;
		int actualEnd = -1;
		for (int loop = 0; loop < span.length; loop++) {
			if (span[loop].getStyle() == style) {
				if (s.getSpanStart(span[loop]) < start)
					actualStart = s.getSpanStart(span[loop]);
				if (s.getSpanEnd(span[loop]) > end)
					actualEnd = s.getSpanEnd(span[loop]);
				s.removeSpan(span[loop]);
				alreadyThere = true;
			}
		}
		// actualStart and actualEnd hold the outer edges of the last span seen that reached past
		// each side, so only those pieces are restored.
		if (actualStart > -1)
			s.setSpan(new StyleSpan(style), actualStart, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (actualEnd > -1)
			s.setSpan(new StyleSpan(style), end, actualEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// The listener is told about the change only for an empty selection, where the toggle
		// means the style for the next typed text.
		if (!alreadyThere) {
			s.setSpan(new StyleSpan(style), start, end, 18);
			switch (style) {
			case Typeface.BOLD:
				if (styleListener != null && start == end) {
					styleListener.boldOn();
				}
				break;
			case Typeface.ITALIC:
				if (styleListener != null && start == end) {
					styleListener.italicOn();
				}

				break;
			}
		} else {
			switch (style) {
			case Typeface.BOLD:
				if (styleListener != null && start == end) {
					styleListener.boldOff();
				}
				break;
			case Typeface.ITALIC:
				if (styleListener != null && start == end) {
					styleListener.italicOff();
				}
				break;
			}
		}
		// Reselects the range so the selection change refreshes the toggle buttons from the new
		// spans.
		setSelection(start, end);
	}

	/**
	 * Shared by all constructors; the HTML image getter and scrolling movement are set here, and
	 * the scrollbar is enabled.
	 */
	private void initialize(int maxCharacters, int maxLines) {
		this.maxCharacters = maxCharacters;

		// Default getter returns null for every image source until setImageGetter replaces it.
		imageGetter = new Html.ImageGetter() {

			@Override
			public Drawable getDrawable(String source) {
				return null;
			}
		};

		setLinksClickable(true);

		addTextChangedListener(textWatcher);

		setVerticalScrollBarEnabled(true);
		setMovementMethod(new ScrollingMovementMethod());

	}

	private void italicButtonClick(int start, int end) {
		handleStyleSpannable(start, end, Typeface.ITALIC);
	}

	/**
	 * Takes the index of the last span returned up to the selection end; with two or more spans it
	 * uses the second-to-last index plus one instead. Example: indices 1, 2, 3 give 3.
	 */
	private void recalculateCurrentNumber() {
		int end = Selection.getSelectionEnd(getText());
		NumberIndentSpan[] spans = getText().getSpans(0, end,
				NumberIndentSpan.class);
		if (spans.length > 0) {
			currentNumber = spans[spans.length - 1].index;
			if (spans.length > 1) {
				currentNumber = spans[spans.length - 2].index + 1;
			}
		}
	}

	/**
	 * Same split-and-restore toggle as handleStyleSpannable but for WMUnderlineSpan; any underline
	 * span touching the range counts, and the selection is not reset afterwards.
	 */
	private void underlineButtonClick(int start, int end) {
		Spannable s = getText();
		WMUnderlineSpan[] span = s
				.getSpans(start, end, WMUnderlineSpan.class);
		boolean found = false;
		int actualStart = -1;
		int actualEnd = -1;
		for (int loop = 0; loop < span.length; loop++) {
			if (s.getSpanStart(span[loop]) < start)
				actualStart = s.getSpanStart(span[loop]);
			if (s.getSpanEnd(span[loop]) > end)
				actualEnd = s.getSpanEnd(span[loop]);
			s.removeSpan(span[loop]);
			found = true;
		}
		if (actualStart > -1)
			s.setSpan(new WMUnderlineSpan(), actualStart, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (actualEnd > -1)
			s.setSpan(new WMUnderlineSpan(), end, actualEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		if (!found) {
			s.setSpan(new WMUnderlineSpan(), start, end, 18);
			if (styleListener != null && start == end) {
				styleListener.underlineOn();
			}
		} else if (styleListener != null && start == end) {
			styleListener.underlineOff();
		}
	}

	/**
	 * Inserts at the selection start, so a non-empty selection keeps its text and the line break
	 * goes before it.
	 */
	public void addNewLine() {
		Editable editable = getText();

		int start = Selection.getSelectionStart(editable);

		editable.insert(start, "\n");
	}

	/**
	 * With an empty selection this only sets bullet mode, so the watcher bullets the line when
	 * Enter is next pressed. Otherwise each newline inside the selection closes a segment from lp
	 * to that newline, which gets a bullet, and lp moves past it; the loop stops once a pass
	 * starts no new segment. Example: "a\nb\n" selected 0..4 bullets 0..1 and 2..3.
	 */
	public void applyBullets() {
		Spannable s = getText();
		int start = getSelectionStart();
		int end = getSelectionEnd();
		if (start == end)
			inBulletMode = true;
		else
			try {
				int startStart = start;
				int lp = start;
				while (lp < s.length() && lp < end) {
					int lineStart = lp;
					for (int outerLp = startStart; outerLp < end; outerLp++) {
						if (s.charAt(outerLp) == '\n') {
							applyBullets(lp, outerLp);
							lp = outerLp + 1; // continue after the line break
						}
					}
					// no line break in the selection
					if (lp == lineStart)
						break;
				}
			} catch (Exception e) {
			}
	}

	/**
	 * Each overlapping BulletSpan is replaced by one running from its own start to end, so an
	 * existing bullet grows to the new end; with none found a new bullet covers start..end. The 24
	 * is the gap width.
	 */
	public void applyBullets(int start, int end) {
		boolean found = false;
		Spannable s = getText();
		BulletSpan[] spans = s.getSpans(start, end, BulletSpan.class);
		for (int loop = 0; loop < spans.length; loop++) {
			start = getText().getSpanStart(spans[loop]);
			s.removeSpan(spans[loop]);
			found = true;
			s.setSpan(new BulletSpan(24), start, end, 33);
			inBulletMode = true;
		}
		if (!found)
			s.setSpan(new BulletSpan(24), start, end, 33);
	}

	public void applyFont(String font) {
		int start = getSelectionStart();
		int end = getSelectionEnd();
		applyFont(font, start, end);
	}

	/**
	 * Same newline-by-newline walk as applyBullets, calling applyIndent for each segment; an empty
	 * selection only sets indent mode.
	 */
	public void applyIndent() {
		Spannable s = getText();
		int start = getSelectionStart();
		int end = getSelectionEnd();
		if (start == end)
			inIndentMode = true;
		else
			try {
				int startStart = start;
				int lp = start;
				while (lp < s.length() && lp < end) {
					int lineStart = lp;
					for (int outerLp = startStart; outerLp < end; outerLp++) {
						if (s.charAt(outerLp) == '\n') {
							applyIndent(lp, outerLp);
							lp = outerLp + 1; // continue after the line break
						}
					}
					// no line break in the selection
					if (lp == lineStart)
						break;
				}
			} catch (Exception e) {
			}
	}

	/**
	 * An existing Standard margin span is replaced by a 20-pixel one that begins one character
	 * after the old span's start; with none found the new span covers start..end.
	 */
	public void applyIndent(int start, int end) {

		boolean found = false;
		Spannable s = getText();
		LeadingMarginSpan[] spans = s.getSpans(start, end,
				LeadingMarginSpan.Standard.class);
		for (int loop = 0; loop < spans.length; loop++) {
			start = getText().getSpanStart(spans[loop]);
			s.removeSpan(spans[loop]);
			found = true;
			s.setSpan(new LeadingMarginSpan.Standard(20), start + 1, end, 33);
			inIndentMode = true;
		}
		if (!found) {
			s.setSpan(new LeadingMarginSpan.Standard(20), start, end, 33);
		}
	}

	/**
	 * An empty selection enters numbering mode with currentNumber set to the given number.
	 * Otherwise each newline-ended segment gets the next number, so "a\nb\n" with number 1 calls
	 * applyNumbering(1, 0, 1) and applyNumbering(2, 2, 3).
	 */
	public void applyNumbering(int number) {

		Spannable s = getText();
		int start = getSelectionStart();
		int end = getSelectionEnd();
		if (start == end) {
			inNumberingMode = true;
			currentNumber = number;

		} else {
			int startStart = start;
			int lp = start;
			try {
				while (lp < s.length() && lp < end) {
					int lineStart = lp;
					for (int outerLp = startStart; outerLp < end; outerLp++) {
						if (s.charAt(outerLp) == '\n') {
							applyNumbering(number++, lp, outerLp);
							lp = outerLp + 1; // continue after the line break
						}
					}
					// no line break in the selection
					if (lp == lineStart)
						break;
				}
			} catch (Exception e) {
				// On any exception the remaining range from the last segment start to the
				// selection end is numbered with the current number.
				applyNumbering(number, lp, end);
			}
		}
	}

	/**
	 * The query stops at end - 1 so a span that only touches the end is not picked up. Matching
	 * spans are replaced by one from their own start; otherwise a new span is added and
	 * currentNumber advances.
	 */
	public void applyNumbering(int number, int start, int end) {
		boolean found = false;

		Spannable s = getText();
		NumberIndentSpan[] spans = s.getSpans(start, end - 1,
				NumberIndentSpan.class);
		for (int loop = 0; loop < spans.length; loop++) {
			start = getText().getSpanStart(spans[loop]);
			s.removeSpan(spans[loop]);

			found = true;
			// The stored index is provisional: renumberSpans below rewrites every index by
			// position, so it only matters as the base when numberingStart is still -1.
			s.setSpan(new NumberIndentSpan(10, 30, number + 1, start, end),
					start, end, 33);
			inBulletMode = true;
		}
		if (!found) {
			currentNumber++;
			s.setSpan(new NumberIndentSpan(10, 30, number + 1, start, end),
					start, end, 33);
		}
		renumberSpans();
	}

	public EventBack getEventBack() {
		return eventBack;
	}

	public Spanned getSpannedText() {
		return getText();
	}

	public String getStringText() {
		return getText().toString();
	}

	/**
	 * Serialises through WMHtml, then rewrites list markup with regular expressions. Example:
	 * "<li><p>one<br>\n</p>\n</li>" becomes "<li>one</li>" after the second and last replacements.
	 */
	public String getTextHTML() {
		String html = WMHtml.toHtml(getText());
		// Merges two items split by an empty paragraph into consecutive items.
		html = html.replaceAll("</li><p><br>\n</p>\n<li", "</li><li");
		html = html.replaceAll("<li><p>", "<li>");
		// Removes the paragraph tag after an li carrying a value attribute, for values 0 to 99
		// only.
		for (int loop = 0; loop < 100; loop++)
			html = html.replaceAll("<li value=\"" + loop + "\"><p>", "<li value=\""
					+ loop + "\">");
		html = html.replaceAll("<br>\n</p>\n</li>", "</li>");
		return html;
	}

	/**
	 * Called by Html.fromHtml during setTextHTML with each tag handed to the tag handler. Bullet
	 * or numbered paragraph spans come from li, chosen by the last ul or ol opened, and a margin
	 * span from indent.
	 */
	@Override
	public void handleTag(boolean opening, String tag, Editable output,
			XMLReader xmlReader) {
		if (tag.equalsIgnoreCase("ul") && opening) {
			inOrderedTag = false;
		}

		if (tag.equalsIgnoreCase("ol") && opening) {
			inOrderedTag = true;
			numberingVal = 1;
		}

		if (tag.equalsIgnoreCase("li")) {
			if (inOrderedTag) {
				int number = 1;

				if (opening) {
					// Reads the item's attributes through private fields of the parser object; the
					// data array holds five strings per attribute, with the name at slot 1 and the
					// value at slot 4. No attributes means the next sequential number; a value
					// attribute sets the number directly. Any exception leaves number at 1 and
					// listItemNumber unchanged.
					try {
						// read the item's attributes from the parser's internal state
						Field aField = xmlReader.getClass().getDeclaredField(
								"theNewElement");
						aField.setAccessible(true);
						Object obj = aField.get(xmlReader);

						aField = obj.getClass().getDeclaredField("theAtts");
						aField.setAccessible(true);
						obj = aField.get(obj);

						aField = obj.getClass().getDeclaredField("data");
						aField.setAccessible(true);
						String[] data = (String[]) aField.get(obj);

						aField = obj.getClass().getDeclaredField("length");
						aField.setAccessible(true);
						int length = (Integer) aField.get(obj);

						if (length == 0)
							listItemNumber = numberingVal++;
						else
							for (int loop = 0; loop < length; loop++) {
								if ("value".equals((data[loop * 5 + 1]))) {
									number = Integer.parseInt(data[loop * 5 + 4]);
									listItemNumber = number;
								}
							}

					} catch (Exception e) {
					}
				} else
					number = listItemNumber;
				// On closing, number is the one saved when the item opened.
				toggleNumberingSpan(opening, output, number);
			} else {
				toggleBulletSpan(opening, output);
			}
		} else if (tag.equalsIgnoreCase("indent")) {
			toggleIndentSpan(opening, output);
		}
	}

	/**
	 * Scans up to length - 1; with empty text this is the range 0..-1.
	 */
	public boolean hasNumberSpans() {
		Editable s = getText();
		NumberIndentSpan[] spans = s.getSpans(0, getText().length() - 1,
				NumberIndentSpan.class);

		return spans.length > 0;
	}

	public boolean isInBulletsMode() {
		return inBulletMode;
	}

	public boolean isInIndentMode() {
		return inIndentMode;
	}

	public boolean isInNumberingMode() {
		return inNumberingMode;
	}

	/**
	 * Returns the last span of the kind, in the returned array, whose flags are exactly
	 * SPAN_MARK_MARK, which marks an item opened by handleTag but not yet closed; null when none
	 * exists.
	 */
	Object findExclusiveSpan(Editable text, Class kind) {
		Object[] objs = text.getSpans(0, text.length(), kind);
		if (objs.length == 0)
			return null;
		else {
			// search from the end for the last span still flagged SPAN_MARK_MARK
			int i = objs.length;
			while (i > 0) {
				--i;
				if (text.getSpanFlags(objs[i]) == Spannable.SPAN_MARK_MARK) {
					return objs[i];
				}
			}
			return null;
		}
	}

	/**
	 * Sorts by the spans' recorded start, then end, using their own fields rather than live text
	 * positions, which shiftNumberSpans keeps current. Indices are then assigned consecutively
	 * from numberingStart. Example: starts 10, 0, 5 with base 3 give 3 at 0, 4 at 5 and 5 at 10.
	 */
	void renumberSpans() {
		int currentNumber = numberingStart;
		int length = getText().length();
		Editable s = getText();
		NumberIndentSpan[] span = s.getSpans(0, length,
				NumberIndentSpan.class);
		for (int sortindex = 0; sortindex < span.length; sortindex++) {
			for (int insidesort = 0; insidesort < span.length - 1; insidesort++) {
				if (span[insidesort].start > span[insidesort + 1].start) {
					NumberIndentSpan tempspan = span[insidesort];
					span[insidesort] = span[insidesort + 1];
					span[insidesort + 1] = tempspan;
				} else if (span[insidesort].start == span[insidesort + 1].start) {
					if (span[insidesort].end > span[insidesort + 1].end) {
						NumberIndentSpan tempspan = span[insidesort];
						span[insidesort] = span[insidesort + 1];
						span[insidesort + 1] = tempspan;
					}
				}
			}
		}
		// With no base yet, the first span in sorted order keeps its index and fixes the base for
		// later calls.
		if (numberingStart == -1 && span.length > 0)
			currentNumber = numberingStart = span[0].index;
		for (int loop = 0; loop < span.length; loop++) {
			span[loop].index = currentNumber++;
		}
	}

	/**
	 * Opening drops a zero-length 25-pixel marker at the current end of the output; closing
	 * replaces it with a span from the marker to the end, dropped when the item is empty.
	 */
	void toggleIndentSpan(boolean opening, Editable output) {
		int len = output.length();

		if (opening) {
			output.setSpan(new LeadingMarginSpan.Standard(25), len, len,
					Spannable.SPAN_MARK_MARK);
		} else {
			Object obj = findExclusiveSpan(output,
					LeadingMarginSpan.Standard.class);
			int where = output.getSpanStart(obj);
			output.removeSpan(obj);
			if (where != len) {
				output.setSpan(new LeadingMarginSpan.Standard(25), where, len,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	/**
	 * The first item parsed fixes numberingStart when none is set yet. Opening places a
	 * zero-length marker; closing converts it into a ranged span.
	 */
	void toggleNumberingSpan(boolean opening, Editable output, int number) {
		if (numberingStart == -1)
			numberingStart = number;
		int len = output.length();

		if (opening) {

			output.setSpan(new NumberIndentSpan(10, 30, number, len, len), len,
					len, Spannable.SPAN_MARK_MARK);
		} else {
			Object obj = findExclusiveSpan(output, NumberIndentSpan.class);
			int where = output.getSpanStart(obj);
			output.removeSpan(obj);

			// Two spaces and a newline are appended before the span is set. Example: item "one" at
			// 0: len 3 becomes 5, the newline makes the output 6 long, and the span and its
			// recorded range are 0..6.
			if (where != len) {
				output.append("  ");
				len += 2;
				output.append("\n");
				output.setSpan(new NumberIndentSpan(10, 30, number, where,
						len + 1), where, len + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	/**
	 * Same marker pattern as toggleNumberingSpan, producing a 24-pixel-gap BulletSpan over the
	 * item plus the appended spaces and newline.
	 */
	void toggleBulletSpan(boolean opening, Editable output) {
		int len = output.length();
		if (opening) {
			output.setSpan(new BulletSpan(24), len, len, Spannable.SPAN_MARK_MARK);
		} else {
			Object obj = findExclusiveSpan(output, BulletSpan.class);
			int where = output.getSpanStart(obj);
			int end = output.getSpanEnd(obj);
			output.removeSpan(obj);

			if (where != len) {
				output.append("  ");
				len += 2;
				output.append("\n");
				output.setSpan(new BulletSpan(24), where, len + 1,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	/**
	 * Offers a new start number only when the paragraph has numbered spans after it and none
	 * before it, that is, when the first item of an existing list is being typed. The picker runs
	 * 1 to 99. The first button renumbers from the picked value; the second renumbers with the
	 * current base. Any exception skips the dialog.
	 */
	void showStartNumberDialog(final Editable s, int paragraphStart) {
		int end = s.length() - 1;
		try {
			Editable s1 = getText();
			NumberIndentSpan[] futureSpans = s1.getSpans(paragraphStart + 1,
					end, NumberIndentSpan.class);
			NumberIndentSpan[] spans = s1.getSpans(0, paragraphStart - 1,
					NumberIndentSpan.class);
			if (futureSpans.length > 0 && spans.length == 0) {
				final Dialog dialog = new Dialog(context);
				dialog.setTitle("Choose New Start Number, current number is "
						+ numberingStart);
				dialog.setContentView(R.layout.npdialog);
				Button button1 = (Button) dialog.findViewById(R.id.button1);
				Button button2 = (Button) dialog.findViewById(R.id.button2);
				final NumberPicker picker = (NumberPicker) dialog
						.findViewById(R.id.numberPicker1);
				picker.setMaxValue(99);
				picker.setMinValue(1);
				picker.setWrapSelectorWheel(false);
				picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				button1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// currentNumber is set one below the pick to match how applyNumbering adds
						// one to the number it is given.
						setInitialNumber(picker.getValue());
						currentNumber = picker.getValue() - 1;
						applyNumberingAllOverStartingWith(picker.getValue());
						dialog.dismiss();
					}
				});

				button2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						applyNumberingAllOverStartingWith(numberingStart);
						dialog.dismiss();
					}
				});
				dialog.show();

			}
		} catch (Exception e) {
		}
	}

	/**
	 * The flag brackets only the super call, so it is true just for selection changes raised while
	 * the key is processed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		inKeyDown = true;
		boolean out = super.onKeyDown(keyCode, event);
		inKeyDown = false;
		return out;
	}

	/**
	 * Runs before the input method sees the key; the event is always passed on after the callback.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (eventBack != null) {
			if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
				eventBack.close();
			} else
				eventBack.show();
		}
		return super.onKeyPreIme(keyCode, event);
	}

	/**
	 * Derives bold, italic and underline states from the text and pushes them to the toggle
	 * buttons, and for a placed cursor also updates the listener and list modes. Renumbers every
	 * numbered span on every selection change.
	 */
	@Override
	public void onSelectionChanged(int selStart, int selEnd) {
		boolean parsedBold = false;
		boolean parsedItalic = false;
		boolean parsedUnderline = false;

		// Cursor branch: styles come from spans on the character before the cursor, which decide
		// the style of the next typed text.
		if (selStart > 0 && selStart == selEnd) {

			// turn off all the applied style listener states first
			if (styleListener != null) {
				styleListener.boldOff();
				styleListener.italicOff();
				styleListener.underlineOff();
			}
			Editable s = getText();
			// Plain UnderlineSpans found here are removed, while WMUnderlineSpan, a subclass, is
			// matched first and kept.
			CharacterStyle[] span = s.getSpans(selStart - 1, selStart,
					CharacterStyle.class);
			for (int ss = 0; ss < span.length; ss++) {
				if (span[ss] instanceof StyleSpan) {
					if (((StyleSpan) span[ss]).getStyle() == Typeface.BOLD) {
						if (styleListener != null)
							styleListener.boldOn();
						parsedBold = true;
					} else if (((StyleSpan) span[ss]).getStyle() == Typeface.ITALIC) {
						if (styleListener != null)
							styleListener.italicOn();
						parsedItalic = true;
					} else if (((StyleSpan) span[ss]).getStyle() == Typeface.BOLD_ITALIC) {
						if (styleListener != null) {
							styleListener.boldOn();
							styleListener.italicOn();
						}
						parsedBold = true;
						parsedItalic = true;
					}
				} else if (span[ss] instanceof WMUnderlineSpan) {
					if (styleListener != null)
						styleListener.underlineOn();
					parsedUnderline = true;
				} else if (span[ss] instanceof UnderlineSpan) {
					getText().removeSpan(span[ss]);
				}
			}
			// Example: last start 10 and cursor now 11 skips the checks as a one-character move;
			// cursor now 13 runs them.
			boolean parsedBullets = !inKeyDown;
			if (parsedBullets) {
				if (lastSelectionStart >= selStart - 1
						&& lastSelectionStart <= selStart + 1)
					parsedBullets = false;
			}
			lastSelectionStart = selStart;
			if (parsedBullets) {
				Spannable spannable = (Spannable) getText();
				BulletSpan[] bullets = spannable.getSpans(selStart - 1,
						selStart + 1, BulletSpan.class);
				// Bullets are switched off only when the cursor is not at or next to the end of
				// the text, so typing at the end stays in bullet mode.
				if (bullets != null && bullets.length > 0) {
					if (styleListener != null)
						styleListener.bulletsOn();
					inBulletMode = true;
				} else {
					Editable editable = getText();
					int position = Selection.getSelectionStart(editable);
					if (position < editable.length() - 1) {
						if (styleListener != null)
							styleListener.bulletsOff();
						inBulletMode = false;
					}
				}
				NumberIndentSpan[] numbering = spannable.getSpans(selStart - 1,
						selEnd, NumberIndentSpan.class);
				// Is this number span around the CURSOR
				if (numbering != null && numbering.length > 0) {
					if (styleListener != null)
						styleListener.numberingOn();
					inNumberingMode = true;
					recalculateCurrentNumber();
				} else {
					// Numbering is switched off only after a jump of more than two characters from
					// the previous cursor, when the previous character is not a newline and the
					// cursor is not at the end.
					if ((selEnd < lastCursorPosition - 2
							|| selEnd > lastCursorPosition + 2)
							&& getText().charAt(selStart - 1) != '\n') {
						Editable editable = getText();
						int position = Selection.getSelectionStart(editable);
						if (position < editable.length() - 1) {
							if (styleListener != null)
								styleListener.numberingOff();
							inNumberingMode = false;
						}
					}
				}
			}
		} else if (!TextUtils.isEmpty(getText())) {
			// Range branch, also used for a cursor at position 0: a style counts only if a single
			// span covers the whole selection. Example: bold on 0..5 and 5..10 with 3..8 selected
			// leaves bold unchecked.
			CharacterStyle[] span = getText().getSpans(selStart, selEnd,
					CharacterStyle.class);
			for (int ss = 0; ss < span.length; ss++) {
				if (span[ss] instanceof StyleSpan) {
					if (((StyleSpan) span[ss]).getStyle() == Typeface.BOLD) {
						if (getText().getSpanStart(span[ss]) <= selStart && getText().getSpanEnd(span[ss]) >= selEnd){
							parsedBold = true;
						}
					} else if (((StyleSpan) span[ss]).getStyle() == Typeface.ITALIC) {
						if (getText().getSpanStart(span[ss]) <= selStart && getText().getSpanEnd(span[ss]) >= selEnd){
							parsedItalic = true;
						}
					} else if (((StyleSpan) span[ss]).getStyle() == Typeface.BOLD_ITALIC) {
						if (getText().getSpanStart(span[ss]) <= selStart && getText().getSpanEnd(span[ss]) >= selEnd) {
							parsedBold = true;
							parsedItalic = true;
						}
					}
				} else if (span[ss] instanceof WMUnderlineSpan) {
					if (getText().getSpanStart(span[ss]) <= selStart && getText().getSpanEnd(span[ss]) >= selEnd) {
						parsedUnderline = true;
					}
				}
			}
		}
		// Each button present is checked or unchecked to match, so a style not found always clears
		// its button.
		if (boldToggle != null) {

			if (parsedBold) {
				boldToggle.setChecked(true);
			} else {
				boldToggle.setChecked(false);
			}
		}
		if (italicsToggle != null) {

			if (parsedItalic) {
				italicsToggle.setChecked(true);
			} else {
				italicsToggle.setChecked(false);
			}
		}
		if (underlineToggle != null) {

			if (parsedUnderline) {
				underlineToggle.setChecked(true);
			} else {
				underlineToggle.setChecked(false);
			}
		}
		// Stored after the comparisons above so the next change measures its jump from this one.
		lastCursorPosition = selStart;
		renumberSpans();
	}

	/**
	 * Clicking toggles bold over the selection; the watcher also reads this button's checked state
	 * to style typed text.
	 */
	public void setBoldToggleButton(ToggleButton toggleButton) {
		this.boldToggle = toggleButton;
		toggleButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				toggleStyle(0);

			}
		});
	}

	public void setEventBack(EventBack eventBack) {
		this.eventBack = eventBack;
	}

	public void setImageGetter(Html.ImageGetter imageGetter) {
		this.imageGetter = imageGetter;
	}

	/**
	 * Takes effect on the next renumberSpans call.
	 */
	public void setInitialNumber(int number) {
		numberingStart = number;
	}

	public void setItalicsToggleButton(ToggleButton toggleButton) {
		this.italicsToggle = toggleButton;
		toggleButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				toggleStyle(1);

			}
		});
	}

	public void setMaxRichTextListener(MaxRichTextListener maxRichTextListener) {
		this.maxRichTextListener = maxRichTextListener;
	}

	/**
	 * Focusability changes only when FormattedTextEditor.premexKnobble is false; otherwise the
	 * call has no effect.
	 */
	public void setReadOnly(boolean readOnly) {
		if (!FormattedTextEditor.premexKnobble)
			setFocusable(!readOnly);
	}

	public void setSpannedText(Spanned text) {
		setText(text);
	}

	public void setStringText(String text) {
		setText(text);
	}

	public void setStyleListener(StyleListener styleListener) {
		this.styleListener = styleListener;
	}

	/**
	 * setText fires the text watcher, so parsed content goes through the same edit handling as
	 * typing.
	 */
	public void setTextHTML(String html) {
		setText(Html.fromHtml(html, imageGetter, this));
	}

	/**
	 * <b>Sets the <u>underline</u> style toggle button.</b> <br>
	 * <br>
	 * Highlights the button if the current <u>selection has underline text
	 * styling</u>.
	 * 
	 */
	public void setUnderlineToggleButton(ToggleButton toggleButton) {
		this.underlineToggle = toggleButton;
		toggleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleStyle(2);
			}
		});
	}

	/**
	 * Reversed selection bounds are swapped; any style code other than 0, 1 or 2 does nothing.
	 */
	public void toggleStyle(int style) {
		int start = getSelectionStart();
		int end = getSelectionEnd();
		if (start > end) {
			int temp = end;
			end = start;
			start = temp;
		}
		if (end >= start)
			switch (style) {
			case STYLE_BOLD:
				boldButtonClick(start, end);
				break;
			case STYLE_ITALIC:
				italicButtonClick(start, end);
				break;
			case STYLE_UNDERLINED:
				underlineButtonClick(start, end);
				break;
			}
	}

	/**
	 * Ends bullet mode and inserts line breaks when the character before the cursor is not a
	 * newline: two when it is another character, one when the cursor is at 0 and the lookup
	 * throws. When called from the watcher after Enter on an empty line, that character is the
	 * newline just typed, so nothing is inserted.
	 */
	public void turnOffBullets() {

		Editable s = getText();
		int position = Selection.getSelectionStart(s) - 1;
		char nextChar = 0;
		try {
			nextChar = s.charAt(position);
			if (nextChar != '\n')
				addNewLine();
		} catch (Exception e) {
		}
		inBulletMode = false;
		if (nextChar != '\n')
			try {
				addNewLine();
			} catch (Exception e) {
			}

	}

	public void turnOffDouble() {
		inDoubleMode = false;
	}

	public void turnOffIndent() {
		inIndentMode = false;

	}

	/**
	 * Same rules as turnOffBullets, ending numbering mode instead.
	 */
	public void turnOffNumbering() {

		Editable s = getText();
		int position = Selection.getSelectionStart(s) - 1;
		char nextChar = 0;
		try {
			nextChar = s.charAt(position);
			if (nextChar != '\n')
				addNewLine();
		} catch (Exception e) {
		}
		inNumberingMode = false;
		if (nextChar != '\n')
			try {
				addNewLine();
			} catch (Exception e) {
			}

	}

	/**
	 * Distinct subclass so editor-made underlines can be told apart from other UnderlineSpans,
	 * which onSelectionChanged strips.
	 */
	class WMUnderlineSpan extends UnderlineSpan {

		public WMUnderlineSpan(Parcel src) {
			super(src);
		}

		public WMUnderlineSpan() {
			super();
		}

	}

	/**
	 * Draws a list number in the leading margin of a paragraph.
	 */
	class NumberIndentSpan implements LeadingMarginSpan {
		/**
		 * Fixed margins and the displayed number; index is rewritten by renumberSpans.
		 */
		private final int leadWidth;
		private final int gapWidth;
		public int index; // The number to be displayed.
		/**
		 * Offsets recorded when the span was made and moved by shiftNumberSpans; sorting and
		 * deletion checks use these, not the span's live position in the text.
		 */
		private int start;
		private int end;

		/**
		 * Constructor
		 * 
		 * @param leadWidth
		 *          The distance, in pixels, between the leading edge of the span
		 *          and the number.
		 * @param gapWidth
		 *          The distance, in pixels, between the number and the text.
		 */
		public NumberIndentSpan(int leadWidth, int gapWidth, int index,
				int start, int end) {
			// Example: the arguments 10 and 30 used throughout become 12 and 42, so every line
			// gets a 54-pixel margin.
			this.leadWidth = leadWidth + 2;
			this.gapWidth = gapWidth + 12;
			this.index = index;
			this.start = start;
			this.end = end;
		}

		@Override
		public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top,
				int baseline, int bottom, CharSequence text, int start, int end,
				boolean first, Layout layout) {
			// The number is drawn only on the paragraph's first line; following lines keep the
			// margin blank.
			if (first) {
				Paint.Style style = p.getStyle();
				p.setStyle(Paint.Style.FILL);

				float width = p.measureText("4.");
				// Centres on the width of "4.", so the offset is the same for every number.
				// Example: x 0, lead 12 and a 14-pixel "4." draw at 5; the baseline sits at the
				// line bottom minus the paint's descent.
				c.drawText(index + ". ", (x * 2 + leadWidth - width / 2) * dir,
						bottom - p.descent(), p);

				p.setStyle(style);
			}
		}

		@Override
		public int getLeadingMargin(boolean first) {
			return leadWidth + gapWidth;
		}
	}

	/**
	 * Watcher owning all per-edit formatting: beforeTextChanged snapshots state and clears spans
	 * at a deleted character, and afterTextChanged applies modes, styles and limits.
	 */
	private class DWTextWatcher implements TextWatcher {
		/**
		 * beforeChangeTextLength holds the selection start captured in beforeTextChanged;
		 * appendTextLength is how far the cursor moved, used as the length of inserted text.
		 */
		private int beforeChangeTextLength = 0;
		private int appendTextLength = 0;
		public boolean disable = false;

		/**
		 * Moves the recorded offsets of spans from position onward by one: start only when it lies
		 * after position, end always.
		 */
		void shiftNumberSpans(int position) {
			Editable s = getText();
			NumberIndentSpan[] numbering = s.getSpans(position,
					s.length() - 1, NumberIndentSpan.class);
			for (int loop = 0; loop < numbering.length; loop++) {
				if (numbering[loop].start > position) {
					numbering[loop].start++;
				}
				numbering[loop].end++;
			}
		}

		/**
		 * position is the character just typed; only a newline triggers bulleting of the line it
		 * ends.
		 */
		private void handleBulletMode(Editable s, int position) {
			if (s.charAt(position) == '\n') {
				int lp = position - 1;
				try {
					// runs off the start of the text when no earlier line break exists
					while (lp >= 0) {
						// Decrements before reading, so the first character checked is position -
						// 2; with no earlier newline lp reaches -1, charAt throws, and the catch
						// bullets from 0. Example: "ab\ncd\n" with position 5 stops at 2 and
						// bullets 3..5.
						lp--;
						if (s.charAt(lp) == '\n')
							break;
					}
					applyBullets(lp + 1, position);
				} catch (IndexOutOfBoundsException ioobe) {
					applyBullets(0, position);
				} catch (Exception ex) {
				}
			}

		}

		private void handleIndentMode(Editable s, int position) {
			if (s.charAt(position) == '\n') {
				int lp = position - 1;
				try {
					// runs off the start of the text when no earlier line break exists
					while (lp >= 0) {
						lp--;
						if (s.charAt(lp) == '\n')
							break;
					}
					applyIndent(lp + 1, position);
				} catch (IndexOutOfBoundsException ioobe) {
					applyIndent(0, position);
				} catch (Exception ex) {
				}
			}

		}

		/**
		 * The inserted text spans position - appendTextLength to position. A checked toggle with
		 * no bold span on the previous character bolds it; an unchecked toggle over a bold span
		 * splits the span so the insertion is left plain.
		 */
		private void handleInsertBoldCharacter(Editable s, int position,
				StyleSpan currentBoldSpan) {
			if (boldToggle != null) {
				if (boldToggle.isChecked() && currentBoldSpan == null) {

					// Example: cursor moved 4 to 6 after inserting two characters bolds 4..6.
					s.setSpan(new StyleSpan(Typeface.BOLD), position - appendTextLength, position, 18);
				} else if (!boldToggle.isChecked() && currentBoldSpan != null) {
					int spanStart = s.getSpanStart(currentBoldSpan);
					int spanEnd = s.getSpanEnd(currentBoldSpan);
					s.removeSpan(currentBoldSpan);
					// The part before the insertion is kept, and the part after it is restored
					// from position to the span's end.
					if (spanStart <= position - appendTextLength) {
						s.setSpan(new StyleSpan(Typeface.BOLD), spanStart,
								position - appendTextLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					if (spanEnd > position) {

						s.setSpan(new StyleSpan(Typeface.BOLD), position, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}

			}

		}

		/**
		 * Same rules as handleInsertBoldCharacter, driven by the italics toggle.
		 */
		private void handleInsertItalicCharacter(Editable s, int position,
				StyleSpan currentItalicSpan) {

			if (italicsToggle != null) {
				if (italicsToggle.isChecked() && currentItalicSpan == null) {

					s.setSpan(new StyleSpan(Typeface.ITALIC), position
							- appendTextLength, position, 18);
				} else if (!italicsToggle.isChecked() && currentItalicSpan != null) {
					int spanStart = s.getSpanStart(currentItalicSpan);
					int spanEnd = s.getSpanEnd(currentItalicSpan);
					s.removeSpan(currentItalicSpan);
					if (spanStart <= position - appendTextLength) {
						s.setSpan(new StyleSpan(Typeface.ITALIC), spanStart,
								position - appendTextLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					if (spanEnd > position) {

						s.setSpan(new StyleSpan(Typeface.ITALIC), position,
								spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}

		}

		/**
		 * Same rules as handleInsertBoldCharacter, driven by the underline toggle and using
		 * WMUnderlineSpan.
		 */
		private void handleInsertUnderlineCharacter(Editable s, int position,
				WMUnderlineSpan currentUnderlineSpan) {
			if (underlineToggle != null) {
				if (underlineToggle.isChecked() && currentUnderlineSpan == null) {
					s.setSpan(new WMUnderlineSpan(), position - appendTextLength, position, 18);
				} else if (!underlineToggle.isChecked() && currentUnderlineSpan != null) {
					int spanStart = s.getSpanStart(currentUnderlineSpan);
					int spanEnd = s.getSpanEnd(currentUnderlineSpan);
					s.removeSpan(currentUnderlineSpan);
					if (spanStart <= position - appendTextLength) {
						s.setSpan(new WMUnderlineSpan(), spanStart,
								position - appendTextLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					if (spanEnd > position) {
						s.setSpan(new WMUnderlineSpan(), position, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}

			}
		}

		/**
		 * Finds the start of the line that the typed newline ends, offers the start-number dialog,
		 * then numbers that line with currentNumber.
		 */
		private void handleNumberingMode(Editable s, int position) {
			int end = Selection.getSelectionEnd(getText());
			int paragraphStart = 0;
			if (s.charAt(position) == '\n') {
				int lp = paragraphStart = position - 1;
				try {
					// runs off the start of the text when no earlier line break exists
					while (lp >= 0) {
						lp--;
						if (s.charAt(lp) == '\n')
							break;
					}
					// On the first line of the text charAt(-1) throws before this call, so the
					// dialog is never offered there and the line is numbered from 0.
					showStartNumberDialog(s, paragraphStart);
					applyNumbering(currentNumber - 1, lp + 1, position);
				} catch (IndexOutOfBoundsException ioobe) {
					applyNumbering(currentNumber - 1, 0, position);
				} catch (Exception ex) {
				}
			}

		}

		/**
		 * Splits the first WMUnderlineSpan on the character before position so that character
		 * loses underline. Example: span 2..8 at position 5 becomes 2..4 and 5..8; failures are
		 * ignored.
		 */
		private void removeAgsUnderlineSpan(int position, Editable s) {
			try {
				UnderlineSpan[] spans = s.getSpans(position - 1, position, WMUnderlineSpan.class);
				if (spans.length > 0) {
					UnderlineSpan span = spans[0];
					int spanStart = s.getSpanStart(span);
					int spanEnd = s.getSpanEnd(span);
					s.removeSpan(span);
					if (spanStart < position - 1) {
						s.setSpan(new WMUnderlineSpan(), spanStart, position
								- 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					if (spanEnd > position) {
						s.setSpan(new WMUnderlineSpan(), position, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			} catch (Exception ex) {
			}

		}

		/**
		 * Uses the last matching span on the character before position and splits it the same way,
		 * removing the style only from that character.
		 */
		private void removeStyleSpan(int position, Editable s, int style) {

			StyleSpan[] spans = s.getSpans(position - 1, position,
					StyleSpan.class);
			StyleSpan span = null;
			for (StyleSpan thisSpan : spans) {
				if (thisSpan.getStyle() == style)
					span = thisSpan;
			}
			if (span != null) {
				int spanStart = s.getSpanStart(span);
				int spanEnd = s.getSpanEnd(span);
				s.removeSpan(span);
				if (spanStart < position - 1)
					s.setSpan(new StyleSpan(style), spanStart, position - 1,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (spanEnd > position)
					s.setSpan(new StyleSpan(style), position, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

		}

		/**
		 * Runs on every change, including setText.
		 */
		public void afterTextChanged(Editable s) {
			int selectionStart = Selection.getSelectionStart(s);
			int selectionEnd = Selection.getSelectionEnd(s);

			lengthAfterChange = getText().length();
			// Offsets are shifted whenever the text did not shrink.
			if (lengthAfterChange >= lengthBeforeChange)
				shiftNumberSpans(selectionEnd);

			// Example: cursor 4 before and 5 after typing gives 1; a deletion from 5 to 4 also
			// gives 1. Zero skips all formatting, including the scroll check and renumbering.
			appendTextLength = Math.abs(selectionStart - beforeChangeTextLength);
			if (appendTextLength == 0)
				return;

			if (selectionStart < 0)
				selectionStart = 0;
			int position = selectionStart;
			// Nothing below runs with the cursor at 0, since there is no previous character to
			// read styles from.
			if (selectionStart > 0) {
				int positionBack = selectionStart - 1;
				CharacterStyle[] c = s.getSpans(positionBack, selectionStart,
						CharacterStyle.class);
				StyleSpan currentItalicSpan = null;
				StyleSpan currentBoldSpan = null;
				WMUnderlineSpan currentUnderlineSpan = null;
				ForegroundColorSpan currentForegroundColorSpan = null;
				for (int ss = 0; ss < c.length; ss++) {
					if (c[ss] instanceof StyleSpan) {
						if ((((StyleSpan) c[ss]).getStyle() == Typeface.BOLD))
							currentBoldSpan = (StyleSpan) c[ss];
						else if ((((StyleSpan) c[ss]).getStyle() == Typeface.ITALIC))
							currentItalicSpan = (StyleSpan) c[ss];
					} else if (c[ss] instanceof WMUnderlineSpan)
						currentUnderlineSpan = (WMUnderlineSpan) c[ss];
					else if (c[ss] instanceof ForegroundColorSpan)
						if (currentForegroundColorSpan == null)
							currentForegroundColorSpan = (ForegroundColorSpan) c[ss];
				}

				// Only one paragraph mode acts per edit, checked in the order numbering, bullets,
				// indent.
				if (inNumberingMode) {

					int end = Selection.getSelectionEnd(getText());
					if (lengthAfterChange > lengthBeforeChange) {
						if (lengthAfterChange == lengthBeforeChange + 1) {
							try {
								int length = s.length();
								int start = Selection.getSelectionStart(getText());
								end = Selection.getSelectionEnd(getText());
								char nextChar = s.charAt(end - 1);
								char nextnextChar = s.charAt(end - 2);

								// Two newlines before the cursor after a one-character insertion
								// mean Enter was pressed on an empty line, which ends the mode and
								// skips the rest of the handling.
								if (nextChar == '\n') {
									if (nextnextChar == '\n') {
										turnOffNumbering();
										styleListener.numberingOff();
										return;
									}
								}
							} catch (Exception e) {
							}
						}
						// Lines are numbered only when the cursor did not move back, so edits
						// behind the original position are left alone.
						if (selectionStart >= selectionEndBeforeChange)
							handleNumberingMode(s, positionBack);

					}
				} else if (inBulletMode) {
					int end = Selection.getSelectionEnd(getText());
					if (lengthAfterChange > lengthBeforeChange) {
						if (lengthAfterChange == lengthBeforeChange + 1) {
							try {
								int length = s.length();
								int start = Selection.getSelectionStart(getText());
								end = Selection.getSelectionEnd(getText());
								char nextChar = s.charAt(end - 1);
								char nextnextChar = s.charAt(end - 2);
								if (nextChar == '\n') {
									if (nextnextChar == '\n') {
										turnOffBullets();
										styleListener.bulletsOff();
										return;
									}
								}
							} catch (Exception e) {
							}
						}
					}
					// Unlike numbering, this runs on deletions too; handleBulletMode acts only
					// when the previous character is a newline.
					if (selectionStart >= selectionEndBeforeChange)
						handleBulletMode(s, positionBack);
				} else if (inIndentMode) {
					if (lengthAfterChange > lengthBeforeChange) {
						if (lengthAfterChange == lengthBeforeChange + 1) {
							try {
								int length = s.length();
								int start = Selection.getSelectionStart(getText());
								int end = Selection.getSelectionEnd(getText());
								char nextChar = s.charAt(end - 1);
								char nextnextChar = s.charAt(end - 2);
								if (nextChar == '\n') {
									if (nextnextChar == '\n') {
										turnOffIndent();
										styleListener.indentOff();
										return;
									}
								}
							} catch (Exception e) {
							}
						}
					}
					// Compares the end of the selection rather than the start, as the other modes
					// do.
					if (selectionEnd >= selectionEndBeforeChange)
						handleIndentMode(s, positionBack);
				}
				// Applied after the paragraph modes, so toggle state also styles a typed newline.
				handleInsertBoldCharacter(s, position, currentBoldSpan);
				handleInsertItalicCharacter(s, position, currentItalicSpan);
				handleInsertUnderlineCharacter(s, position, currentUnderlineSpan);

				// The limit is checked only when a listener is set, and exceeding it only
				// notifies; the text is kept.
				if (maxRichTextListener != null) {
					int numCharacters = RichTextModel
							.calculateVisibleCharacterCount(getText().toString());
					if (numCharacters > maxCharacters)
						maxRichTextListener.maxLimitReached();
				}

			}
			// Near the line limit, scrolling is disabled while the view's bottom sits in the top
			// third of the screen. Example: screen 1800, top 200, height 300 gives 500 < 600, so
			// scrolling is off.
			if (getLineCount() >= maxLines - 1) {
				int location[] = new int[2];
				getLocationOnScreen(location);
				int yPosition = location[1];
				Display display = ((WindowManager) context.getSystemService(
						Context.WINDOW_SERVICE)).getDefaultDisplay();
				Point point = new Point();
				display.getSize(point);
				int screenHeight = point.y;
				if (yPosition + getHeight() < screenHeight / 3)
					RichTextPeer.allowScrolling = false;
				else
					RichTextPeer.allowScrolling = true;

			} else
				RichTextPeer.allowScrolling = true;
			// Renumbers after every formatted edit so displayed numbers follow inserted or removed
			// items.
			renumberSpans();
		}

		/**
		 * Snapshots length and selection for afterTextChanged before the text is altered.
		 */
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			int selectionEnd = Selection.getSelectionEnd(getText());
			lengthBeforeChange = getText().length();
			int selectionStart = Selection.getSelectionStart(getText());
			if (selectionStart < 0)
				selectionStart = 0;
			selectionStartBeforeChange = selectionStart;
			selectionEndBeforeChange = selectionEnd;

			beforeChangeTextLength = selectionStart;

			// A one-character deletion, or old text empty with the cursor past 0: number spans
			// recorded as starting at the cursor, or one before the selection end, are dropped
			// with every bullet at the cursor.
			if (count - after == 1 || (s.length() == 0 && selectionStart > 0)) {
				Editable editor = getText();
				NumberIndentSpan[] numbering = editor.getSpans(selectionStart,
						selectionStart, NumberIndentSpan.class);
				for (int loop = 0; loop < numbering.length; loop++) {
					NumberIndentSpan num = numbering[loop];
					if (num.start == (selectionEnd - 1)
							|| num.start == selectionStart)
						editor.removeSpan(numbering[loop]);
				}
				BulletSpan[] bullets = editor.getSpans(selectionStart, selectionStart,
						BulletSpan.class);
				for (int loop = 0; loop < bullets.length; loop++) {
					editor.removeSpan(bullets[loop]);
				}
				// Splits underline, italic and bold around the character before the cursor so
				// styles do not survive on it.
				removeAgsUnderlineSpan(selectionStart, editor);
				removeStyleSpan(selectionStart, editor, Typeface.ITALIC);
				removeStyleSpan(selectionStart, editor, Typeface.BOLD);
			}
		}

		/**
		 * When the text becomes empty every remaining character style is removed, so typing starts
		 * unstyled unless a toggle is checked.
		 */
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (getText().toString().isEmpty()) {
				Editable edit = getText();
				CharacterStyle[] spans = edit.getSpans(0, getText().length(), CharacterStyle.class);
				for (CharacterStyle span : spans) {
					getText().removeSpan(span);
				}

			}
		}
	}
}
