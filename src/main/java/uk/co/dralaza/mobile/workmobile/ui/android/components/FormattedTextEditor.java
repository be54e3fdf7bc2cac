/*
 * Builds a rich-text editing panel. The constructor inflates a layout, places a CustomEditText
 * inside it and sizes it to a whole number of lines from the screen height. It wires the toolbar
 * buttons to listeners that call the editor's style, list and indent methods. The editor reports
 * style changes back through the StyleListener callbacks, which recolour the matching buttons. The
 * static premexKnobble flag, read at construction and on each HTML conversion, hides the
 * formatting buttons, blocks focus and switches HTML exchange to plain text through stripTags and
 * decodeEntities.
 */
package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.components.RichTextModel;
import uk.co.dralaza.mobile.utils.Strings;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.R;
import uk.co.dralaza.mobile.workmobile.ui.android.CustomEditText;
import uk.co.dralaza.mobile.workmobile.ui.android.DisplayManager;
import uk.co.dralaza.mobile.workmobile.ui.android.PremexEditor;
import uk.co.dralaza.mobile.workmobile.ui.android.StyleListener;

/**
 * This is a wrapper class for a formatting options UI and the editor. It allows for
 * extra functionality such as bullet points and numbering etc.
 */
public class FormattedTextEditor implements StyleListener {
	/**
	 * Read by the constructor and again on every setHtml and getActualHtml call. Changing it after
	 * construction leaves the buttons and read-only state as they were, but changes how text is
	 * converted in and out.
	 */
	public static boolean premexKnobble = false;
	/**
	 * Holds the editor whose open button was last pressed; it is assigned just before PremexEditor
	 * is started and is never cleared in this class.
	 */
	public static FormattedTextEditor editorInAction;

	View rootView;
	/**
	 * Every toolbar listener checks this first and does nothing when it is true. It is set by
	 * setReadOnly and by the premexKnobble setup in the constructor.
	 */
	boolean readOnly = false;
	/**
	 * Computed once in the constructor; the touch listener also uses it to decide when to keep
	 * touches away from the parent.
	 */
	int visibleLines;

	/**
	 * This class only calls isReadOnly and setDataNoNotifications on the model.
	 */
	RichTextModel model;
	private CustomEditText editor;
	Context context;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The context for the view
	 * @param percentageScreenHeight
	 *            The fraction of the screen height used for the editor
	 * @param inputType
	 *            The type of input, eg plain text, email etc
	 * @param charSetRestriction
	 *            The character set to restrict input to
	 * @param model
	 *            The model for mirroring the complete HTML state.
	 */
	public FormattedTextEditor(Context context, float percentageScreenHeight,
			int inputType, int charSetRestriction, RichTextModel model) {
		this.context = context;
		this.model = model;
		editor = new CustomEditText(context, charSetRestriction, inputType);
		editor.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Any focus change, whether gained or lost, sets RichTextPeer's static
				// allowScrolling flag to true.
				RichTextPeer.allowScrolling = true;

			}
		});
		editor.setTypeface(Typeface.SERIF);
		// A fixed 52 dp, converted to pixels, is subtracted from the available height before lines
		// are counted.
		int extraHeightPixels = 52;
		int extraHeightDensityPixels = convertDipToPixels(extraHeightPixels);
		float textSize = editor.getTextSize();
		double textSizeWithSpacing = (float) (textSize * 1.3);
		double visibleHeight = (double) Application.getHost().getScreenHeight()
				* percentageScreenHeight;
		// The cast truncates, so a partial line is dropped. Example: screen height 1920 at 0.5
		// gives 960; at density 2 the extra is 104 px; a 32 px text size gives 41.6 per line; (960
		// - 104) / 41.6 = 20.57, so 20 lines.
		visibleLines = (int) ((visibleHeight - extraHeightDensityPixels) / textSizeWithSpacing);
		editor.setSingleLine(false);
		// Min and max are both set to visibleLines so the view keeps the same height whatever its
		// content; the value is also copied into CustomEditText's public maxLines field.
		editor.setMaxLines(visibleLines);
		editor.setMinLines(visibleLines);
		editor.maxLines = visibleLines;
		editor.setStyleListener(this);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent, so rootView is attached to nothing until a caller adds the
		// view returned by getView.
		rootView = inflater.inflate(R.layout.richtext_editor, null);
		LinearLayout editorPanel = (LinearLayout) rootView
				.findViewById(R.id.panelLayout);
		editorPanel.addView(editor);
		editor.setGravity(Gravity.TOP);
		editor.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Once the text reaches visibleLines - 3 lines (17 in a 20-line editor), the
				// parent is asked not to intercept this gesture, so a drag goes to the editor.
				// Returning false keeps the normal EditText touch handling.
				if (editor.getLineCount() >= visibleLines - 3) {
					v.getParent().requestDisallowInterceptTouchEvent(true);
				}
				return false;
			}
		});
		// Bold
		final ImageButton boldButton = (ImageButton) rootView
				.findViewById(R.id.bold_icon);
		boldButton.setOnClickListener(new BoldListener());
		// In premexKnobble mode the bold, italic, underline, indent, bullet and numbering buttons
		// are all hidden.
		if (premexKnobble) {
			boldButton.setVisibility(View.GONE);
		}
		// Italic
		final ImageButton italicButton = (ImageButton) rootView
				.findViewById(R.id.italic_icon);
		italicButton.setOnClickListener(new ItalicListener());
		if (premexKnobble) {
			italicButton.setVisibility(View.GONE);
		}
		// Underline
		final ImageButton underlineButton = (ImageButton) rootView
				.findViewById(R.id.underline_icon);
		underlineButton.setOnClickListener(new UnderlineListener());
		if (premexKnobble) {
			underlineButton.setVisibility(View.GONE);
		}
		// Increase text size
		final ImageButton increaseButton = (ImageButton) rootView
				.findViewById(R.id.button_inc);
		// The increase, font, decrease, double and paint buttons are hidden in every mode, though
		// all but paint still get listeners.
		increaseButton.setVisibility(View.GONE);
		increaseButton.setOnClickListener(new TextIncListener());
		// Font Family
		final ImageButton fontButton = (ImageButton) rootView
				.findViewById(R.id.button_font);
		
		fontButton.setVisibility(View.GONE);
		fontButton.setOnClickListener(new FontListener());
		// Decrease text size
		final ImageButton decreaseButton = (ImageButton) rootView
				.findViewById(R.id.button_dec);
		
		decreaseButton.setVisibility(View.GONE);
		decreaseButton.setOnClickListener(new TextDecListener());
		//doubleButton
		final ImageButton doubleButton = (ImageButton) rootView
				.findViewById(R.id.double_button);
		doubleButton.setVisibility(View.GONE);
		doubleButton.setOnClickListener(new DoubleListener());
		// Paint
		final ImageButton paintButton = (ImageButton) rootView
				.findViewById(R.id.button_paint);
		paintButton.setVisibility(View.GONE);
		// Indent
		final ImageButton indentButton = (ImageButton) rootView
				.findViewById(R.id.indent_button);
		indentButton.setOnClickListener(new IndentListener());
		if (premexKnobble) {
			indentButton.setVisibility(View.GONE);
		}
		// Bullets
		final ImageButton bulletButton = (ImageButton) rootView
				.findViewById(R.id.button_bullet);
		bulletButton.setOnClickListener(new BulletListener());
		if (premexKnobble) {
			bulletButton.setVisibility(View.GONE);
		}
		// Numbering
		final ImageButton numberingButton = (ImageButton) rootView
				.findViewById(R.id.numbering);
		numberingButton.setOnClickListener(new NumberingListener());
		if (premexKnobble) {
			numberingButton.setVisibility(View.GONE);
		}
		// Open in the separate editor
		final ImageButton editButton = (ImageButton) rootView
				.findViewById(R.id.template);
		editButton.setOnClickListener(new OpenEditListener());

		// The open-in-separate-editor button works the other way round: it is shown only in
		// premexKnobble mode.
		if (!premexKnobble) {
			editButton.setVisibility(View.GONE);
		} else {
			editButton.setVisibility(View.VISIBLE);
		}
		// Setup for premex - no editing allowed
		if (premexKnobble == true) {
			readOnly = true;
			// Not focusable, so the view cannot take keyboard focus. readOnly is set directly here
			// and editor.setReadOnly is not called, so only the toolbar listeners are blocked.
			editor.setFocusable(false);
		}
		// The toolbar is rearranged only when the formatting buttons are visible.
		if (!premexKnobble) {
			arrangeToolbar();
		}
	}

	/**
	 * Picks one of two toolbar layouts from screen density; density * 160 gives dpi, so 1.0 gives
	 * 160 and 1.5 gives 240. At 160 or below, buttonlayout is hidden and the six formatting
	 * buttons move, three each, into ldbuttonlayout1 and ldbuttonlayout2; above 160 those two rows
	 * are hidden instead. Each button is first removed from its current parent, because a view can
	 * have only one parent and addView would otherwise throw.
	 */
	void arrangeToolbar() {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int dens = (int) (metrics.density * 160f);
		View ll = rootView.findViewById(R.id.buttonlayout);
		LinearLayout ll1 = (LinearLayout) rootView
				.findViewById(R.id.ldbuttonlayout1);
		LinearLayout ll2 = (LinearLayout) rootView
				.findViewById(R.id.ldbuttonlayout2);

		if (dens <= 160) {

			ll.setVisibility(View.GONE);
			final ImageButton boldButton = (ImageButton) rootView
					.findViewById(R.id.bold_icon);
			ViewGroup parent = (ViewGroup) boldButton.getParent();
			parent.removeView(boldButton);
			ll1.addView(boldButton);

			final ImageButton italicButton = (ImageButton) rootView
					.findViewById(R.id.italic_icon);
			parent = (ViewGroup) italicButton.getParent();
			parent.removeView(italicButton);
			ll1.addView(italicButton);

			final ImageButton underlineButton = (ImageButton) rootView
					.findViewById(R.id.underline_icon);
			parent = (ViewGroup) underlineButton.getParent();
			parent.removeView(underlineButton);
			ll1.addView(underlineButton);
			final ImageButton indentButton = (ImageButton) rootView
					.findViewById(R.id.indent_button);
			parent = (ViewGroup) indentButton.getParent();
			parent.removeView(indentButton);
			ll2.addView(indentButton);

			final ImageButton bulletButton = (ImageButton) rootView
					.findViewById(R.id.button_bullet);
			parent = (ViewGroup) bulletButton.getParent();
			parent.removeView(bulletButton);
			ll2.addView(bulletButton);

			final ImageButton numberingButton = (ImageButton) rootView
					.findViewById(R.id.numbering);
			parent = (ViewGroup) numberingButton.getParent();
			parent.removeView(numberingButton);
			ll2.addView(numberingButton);

		} else {
			ll1.setVisibility(View.GONE);

			ll2.setVisibility(View.GONE);
		}

	}

	/**
	 * StyleListener callbacks: each On method paints its button with 0xff6b6b47 and each Off
	 * method restores 0xffc3c3c3, the same pair the click listeners below use.
	 */
	@Override
	public void boldOff() {
		final ImageButton b = (ImageButton) rootView
				.findViewById(R.id.bold_icon);
		b.setBackgroundColor(0xffc3c3c3);
	}

	@Override
	public void boldOn() {
		final ImageButton b = (ImageButton) rootView
				.findViewById(R.id.bold_icon);
		b.setBackgroundColor(0xff6b6b47);
	}

	@Override
	public void bulletsOff() {
		final ImageButton b = (ImageButton) rootView
				.findViewById(R.id.button_bullet);
		b.setBackgroundColor(0xffc3c3c3);
	}

	@Override
	public void bulletsOn() {
		final ImageButton b = (ImageButton) rootView
				.findViewById(R.id.button_bullet);
		b.setBackgroundColor(0xff6b6b47);
	}

	/**
	 * Drops every character from '<' through the next '>', and any stray '>' too. For example
	 * "a<b>c" becomes "ac". Only the &nbsp; and &quot; entities are then decoded.
	 */
	String stripTags(String s) {
		String newString = "";
		boolean inTag = false;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '<') {
				inTag = true;
			} else if (ch == '>') {
				inTag = false;
			}
			if ((inTag == false) && (ch != '>')) {
				newString += ch;
			}
		}
		newString = Strings.replaceAll(newString, "&nbsp;", " ");
		newString = Strings.replaceAll(newString, "&quot;", "\"");
		return newString;
	}

	/**
	 * Scales dp by the display density and adds 0.5 before the int cast, which rounds positive
	 * values to the nearest pixel: 52 dp at density 2.625 is 136.5, plus 0.5 gives 137.
	 */
	public int convertDipToPixels(float f) {
		Resources r = context.getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		return (int) (f * metrics.density + 0.5f);
	}

	String decodeEntities(String str) {
		// Entity and replacement pairs, read two at a time, so the array length must stay even;
		// each pair is applied once, in array order. &#38; maps to &amp; rather than to &, so it
		// survives the removal loop below and is decoded with the other &amp; at the end.
		String entities[] = { "&#32;", " ", "&#33;", "!", "&#34;", "\"",
				"&#35;", "#", "&#36;", "$", "&#37;", "%", "&#38;", "&amp;",
				"&quot;", "\"", "&#39;", "'", "&#40;", "(", "&#41;", ")",
				"&#42;", "*", "&#43;", "+", "&#44;", ",", "&#45;", "-","&#46;", ".", "&#47;", "/", "&#58;", ":", "&#59;", ";", "&#60;",
				"<", "&lt;", "<", "&gt;", ">", "&#62;", ">", "&#61;", "=","&#63;", "?", "&#64;", "@", "&#8216;", "'", "&#8217;", "'", "&#8220;",
				"\"", "&#8221;", "\"", "&#123;", "{", "&#124;", "|", "&#125;","}", "&#126;", "~" };
		for (int i = 0; i < entities.length; i = i + 2) {
			if (str.contains(entities[i])) {
				str = Strings.replaceAll(str, entities[i], entities[i + 1]);
			}
		}
		boolean searchOn = true;
		// Position from which the next '&' is looked for
		int searchFrom = 0;

		try {
			// Removes each '&...;' left after the table pass, when the ';' lies within 7
			// characters starting at the '&'. For example "&#8230;" has its ';' at offset 6 and is
			// removed, but "&hellip;" has it at offset 7, so the break below ends all further
			// removal. An '&' followed by a space is kept and skipped, and so is "&amp;", which is
			// decoded once after the loop. An '&' at the very end
			// makes charAt throw, the catch swallows it, and the string is returned as processed
			// so far.
			while (str.indexOf('&', searchFrom) != -1 && searchOn) {
				int ampPoint = str.indexOf('&', searchFrom);

				if (str.charAt(ampPoint + 1) != ' ') {
					int semiPoint = -1;
					// The ';' must lie at offset 1 to 6 from the '&'. If the string ends within
					// that range and no ';' has come first, charAt throws here too and the catch
					// keeps the text processed so far.
					for (int i = 0; i < 7; i++) {
						if (str.charAt(ampPoint + i) == ';') {
							semiPoint = ampPoint + i;
							break;
						}

					}
					if (semiPoint != -1 && str.startsWith("&amp;", ampPoint)) {
						searchFrom = semiPoint + 1;
					} else if (semiPoint != -1) {
						str = str.substring(0, ampPoint)
								+ str.substring(semiPoint + 1);
						// Set back to 0 because the removal shifts every later index; any &amp;
						// seen earlier is simply skipped again.
						searchFrom = 0;
					} else {
						break;
					}
				} else {
					// For '& ' the search moves straight to the next '&'; if there is none, the
					// loop flag is cleared.
					searchFrom = str.indexOf('&', ampPoint + 1);
					if (searchFrom == -1) {
						searchOn = false;
					}

				}

			}
		} catch (Exception e) {

		}
		// Runs whether the loop ended normally, by break or by exception.
		str = Strings.replaceAll(str, "&amp;", "&");

		return str;

	}

	/**
	 * In premexKnobble mode it turns the editor HTML into plain text; otherwise it returns getHtml
	 * unchanged. <br> becomes a newline before tags are stripped, so line breaks survive:
	 * '<p>a<br>b &amp; c</p>' becomes 'a', newline, 'b & c'.
	 */
	public String getActualHtml() {
		if (premexKnobble) {
			String html = getHtml();
			String newHtml = Strings.replaceAll(html, "<br>", "\n");
			newHtml = stripTags(newHtml);
			newHtml = newHtml.replaceAll("<br>", "\n");
			newHtml = Strings.replaceAll(newHtml, "<html><body>", "");
			newHtml = Strings.replaceAll(newHtml, "</body></html>", "");
			// Decoding comes after stripTags, so text written as &lt;b&gt; is not removed as a tag
			// but ends as a literal '<b>'.
			newHtml = decodeEntities(newHtml);

			return newHtml;
		} else {
			return getHtml();

		}
	}

	public CustomEditText getEditor() {
		return editor;
	}

	/**
	 * Applies four regex rewrites in order, so that list items come out without paragraph
	 * wrappers: '<li><p>x<br>\n</p>\n</li>' becomes '<li>x</li>', and an empty paragraph between
	 * two ordered lists is dropped to give '</ol><ol>'. Order matters: if the shorter
	 * '</p>\n</li>' pattern ran first, the <br> would be left inside the item.
	 */
	public String getHtml() {
		String s = editor.getTextHTML();
		// Android problems...
		s = s.replaceAll("<li><p>", "<li>");
		s = s.replaceAll("<br>\n</p>\n</li>", "</li>");
		s = s.replaceAll("</p>\n</li>", "</li>");
		s = s.replaceAll("</ol><p><br>\n</p>\n<ol>", "</ol><ol>");
		return s;
	}

	public RichTextModel getModel() {
		return model;
	}

	public View getView() {

		return rootView;
	}

	@Override
	public void indentOff() {
		final ImageButton b = (ImageButton) rootView
				.findViewById(R.id.indent_button);
		b.setBackgroundColor(0xffc3c3c3);
	}

	@Override
	public void indentOn() {
		final ImageButton b = (ImageButton) rootView
				.findViewById(R.id.indent_button);
		b.setBackgroundColor(0xff6b6b47);
	}

	@Override
	public void italicOff() {
		final ImageButton b = (ImageButton) rootView
				.findViewById(R.id.italic_icon);
		b.setBackgroundColor(0xffc3c3c3);
	}

	@Override
	public void italicOn() {
		final ImageButton b = (ImageButton) rootView
				.findViewById(R.id.italic_icon);
		b.setBackgroundColor(0xff6b6b47);
	}

	@Override
	public void numberingOff() {
		final ImageButton b = (ImageButton) rootView
				.findViewById(R.id.numbering);
		b.setBackgroundColor(0xffc3c3c3);
	}

	@Override
	public void numberingOn() {
		final ImageButton b = (ImageButton) rootView
				.findViewById(R.id.numbering);
		b.setBackgroundColor(0xff6b6b47);
	}

	/**
	 * A null html is ignored and the current text stays. Otherwise the normal mode hands the HTML
	 * to setTextHTML, while premexKnobble mode converts it to plain text for setText.
	 */
	public void setHtml(String html) {
		if (html != null) {
			String newHtml;
			// Same conversion as getActualHtml except that entities are not decoded, so only
			// &nbsp; and &quot; are turned into characters.
			if (premexKnobble) {
				newHtml = Strings.replaceAll(html, "<br>", "\n");
				newHtml = stripTags(newHtml);
				newHtml = newHtml.replaceAll("<br>", "\n");
				newHtml = Strings.replaceAll(newHtml, "<html><body>", "");
				newHtml = Strings.replaceAll(newHtml, "</body></html>", "");
				editor.setText(newHtml);
			} else {
				editor.setTextHTML(html);
			}
		}
	}

	/**
	 * Turns plain text back into markup by replacing each newline with <br> and wrapping the
	 * result. It loads that into the editor and stores the same string in the model without
	 * notifications. Example: 'a', newline, 'b' is stored as
	 * '<head><body><p>a<br>b</p></head></body>', and in premexKnobble mode setHtml shows it again
	 * as 'a', newline, 'b'.
	 */
	public void setNewHtmlPremex(String newHtml) {
		String textToSet = "<head><body><p>"
				+ newHtml.replaceAll("\n", "<br>") + "</p>" + "</head>"
				+ "</body>";
		setHtml(textToSet);
		model.setDataNoNotifications(textToSet);
	}

	/**
	 * Unlike the constructor's premexKnobble path, this updates both the toolbar guard and the
	 * editor's own read-only state.
	 */
	public void setReadOnly(boolean b) {
		readOnly = b;

		if (editor != null) {
			editor.setReadOnly(b);
		}
	}

	/**
	 * Switches bullets off in the editor and sets the button to the off colour directly.
	 */
	public void turnOffBullets() {
		editor.turnOffBullets();
		final ImageButton b = (ImageButton) rootView
				.findViewById(R.id.button_bullet);
		b.setBackgroundColor(0xffc3c3c3);
	}

	public void turnOffNumbering() {
		editor.turnOffNumbering();

		final ImageButton numberingButton = (ImageButton) rootView
				.findViewById(R.id.numbering);
		numberingButton.setBackgroundColor(0xffc3c3c3);
	}

	@Override
	public void underlineOff() {
		final ImageButton b = (ImageButton) rootView
				.findViewById(R.id.underline_icon);
		b.setBackgroundColor(0xffc3c3c3);
	}

	@Override
	public void underlineOn() {
		final ImageButton b = (ImageButton) rootView
				.findViewById(R.id.underline_icon);
		b.setBackgroundColor(0xff6b6b47);
	}

	/**
	 * Passes style code 3 to toggleStyle and flashes the button: the on colour is set at once, and
	 * the off colour comes back 100 ms later through the DisplayManager handler.
	 */
	class TextIncListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (readOnly) {
				return;
			}
			editor.toggleStyle(3);
			final ImageButton b = (ImageButton) rootView
					.findViewById(R.id.button_inc);
			b.setBackgroundColor(0xff6b6b47);
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					b.setBackgroundColor(0xffc3c3c3);
				}
			};
			DisplayManager.getHandler().postDelayed(runnable, 100);
		}
	}

	/**
	 * Same flash pattern as TextIncListener, with style code 4.
	 */
	class TextDecListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (readOnly) {
				return;
			}
			editor.toggleStyle(4);
			final ImageButton b = (ImageButton) rootView
					.findViewById(R.id.button_dec);
			b.setBackgroundColor(0xff6b6b47);
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					b.setBackgroundColor(0xffc3c3c3);
				}
			};
			DisplayManager.getHandler().postDelayed(runnable, 100);
		}
	}

	/**
	 * Underline, italic and bold pass style codes 2, 1 and 0 to toggleStyle. Within this class,
	 * the colours of these buttons are set only by the On and Off callbacks above.
	 */
	class UnderlineListener implements View.OnClickListener {
		boolean toggled = false;

		public void onClick(final View v) {
			if (readOnly) {
				return;
			}
			toggled = !toggled;
			editor.toggleStyle(2);
		}
	}

	class ItalicListener implements View.OnClickListener {
		boolean toggled = false;

		public void onClick(final View v) {
			if (readOnly) {
				return;
			}
			toggled = !toggled;
			editor.toggleStyle(1);

		}
	}

	class BoldListener implements View.OnClickListener {
		boolean toggled = false;

		public void onClick(final View v) {
			if (readOnly) {
				return;
			}
			toggled = !toggled;
			editor.toggleStyle(0);
		}
	}

	/**
	 * Flashes the button, then either reports that the model is read-only or records this editor
	 * in editorInAction and starts PremexEditor from the main activity. The static is assigned
	 * before startActivity.
	 */
	class OpenEditListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (readOnly) {
				return;
			}
			final ImageButton b = (ImageButton) rootView
					.findViewById(R.id.template);
			b.setBackgroundColor(0xff6b6b47);
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					b.setBackgroundColor(0xffc3c3c3);
				}
			};
			DisplayManager.getHandler().postDelayed(runnable, 100);
			// There are two read-only checks: readOnly on this wrapper blocks the click silently,
			// while model.isReadOnly shows a message.
			if (model.isReadOnly()) {
				Application.getDisplayManager().showInformation(
						"Cannot open as is Readonly");
			} else {
				editorInAction = FormattedTextEditor.this;
				Intent intent = new Intent(ApplicationWrapper.instance
						.getMainActivity(), PremexEditor.class);
				ApplicationWrapper.instance.getMainActivity()
						.startActivity(intent);
			}
		}
	}

	class DoubleListener implements View.OnClickListener {
		boolean toggled = false;

		public void onClick(final View v) {
			if (readOnly) {
				return;
			}
			toggled = !toggled;
			final ImageButton b = (ImageButton) rootView
					.findViewById(R.id.double_button);

		}
	}

	/**
	 * Entering indent is refused with a message while a bullet or numbered list is active. Leaving
	 * it shows a message, calls turnOffIndent and greys the button. With BulletListener and
	 * NumberingListener, this keeps the toolbar from turning on indent, bullets and numbering
	 * together.
	 */
	class IndentListener implements View.OnClickListener {
		boolean toggled = false;

		public void onClick(final View v) {
			if (readOnly) {
				return;
			}
			toggled = !toggled;
			final ImageButton b = (ImageButton) rootView
					.findViewById(R.id.indent_button);
			if (editor.isInIndentMode() == false) {
				if ((editor.isInBulletsMode() || editor.isInNumberingMode())) {
					Application
							.getDisplayManager()
							.showInformation(
									"You cannot apply an indent while in numbered or bullet lists");
					return;
				}
				editor.applyIndent();
				b.setBackgroundColor(0xff6b6b47);
			} else {
				Application.getDisplayManager().showInformation(
						"Indent turned off");
				editor.turnOffIndent();
				b.setBackgroundColor(0xffc3c3c3);
			}
		}
	}

	/**
	 * Shows a list dialog of seven font family names. Picking one passes that string to
	 * editor.applyFont, and AlertDialog closes the dialog on an adapter item click.
	 */
	class FontListener implements View.OnClickListener {
		public void onClick(final View v) {
			if (readOnly) {
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(
					FormattedTextEditor.this.context);
			builder.setTitle("Choose Font");

			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					FormattedTextEditor.this.context,
					android.R.layout.select_dialog_singlechoice);
			adapter.add("monospace");
			adapter.add("serif");
			adapter.add("sans-serif");
			adapter.add("sans-serif-light");
			adapter.add("sans-serif-condensed");
			adapter.add("sans-serif-thin");
			adapter.add("sans-serif-medium");
			builder.setNegativeButton("cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.setAdapter(adapter,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							final String strName = adapter.getItem(which);
							editor.applyFont(strName);
						}
					});

			builder.show();
		}

	}

	/**
	 * When bullets are off, it refuses with a message if numbering or indent is active; otherwise
	 * it applies bullets and sets the on colour. When bullets are on, it turns them off and greys
	 * the button.
	 */
	class BulletListener implements View.OnClickListener {
		boolean toggled = false;

		public void onClick(final View v) {
			if (readOnly) {
				return;
			}
			toggled = !toggled;
			final ImageButton b = (ImageButton) rootView
					.findViewById(R.id.button_bullet);
			if (editor.isInBulletsMode() == false) {
				if (editor.isInNumberingMode()) {
					Application
							.getDisplayManager()
							.showInformation(
									"You cannot apply a bullet list while in a numbered list");
					return;
				}
				if (editor.isInIndentMode()) {
					Application.getDisplayManager().showInformation(
							"Please turn off indent mode first");
					return;
				}
				editor.applyBullets();
				b.setBackgroundColor(0xff6b6b47);
			} else {
				editor.turnOffBullets();
				b.setBackgroundColor(0xffc3c3c3);
			}

		}
	}

	class NumberingListener implements View.OnClickListener {
		boolean toggled = false;

		public void onClick(final View v) {
			if (readOnly) {
				return;
			}
			toggled = !toggled;
			final ImageButton numberingButton = (ImageButton) rootView
					.findViewById(R.id.numbering);
			// Off to on: a bullet list or indent blocks numbering with a message. When on, a click
			// turns numbering off.
			if (!editor.isInNumberingMode()) {
				if (editor.isInBulletsMode()) {
					Application
							.getDisplayManager()
							.showInformation(
									"You cannot apply a numbered list while in a bullet list");
				} else if (editor.isInIndentMode()) {
					Application.getDisplayManager().showInformation(
							"Please turn off indent mode first");
				} else {
					// If number spans already exist, numbering resumes at once with 1 and
					// numberingOn lights the button; otherwise the user is asked for a start
					// number.
					if (editor.hasNumberSpans()) {
						editor.applyNumbering(1);
						FormattedTextEditor.this.numberingOn();
					} else {
						try {
							// Hiding the keyboard is best effort: any Throwable is swallowed and
							// the dialog still opens.
							InputMethodManager inputManager = (InputMethodManager) FormattedTextEditor.this.context
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							inputManager.hideSoftInputFromWindow(
									editor.getWindowToken(), 0);
						} catch (Throwable e) {
						}
						final Dialog dialog = new Dialog(context);
						dialog.setTitle("Choose Start Number");
						dialog.setContentView(R.layout.npdialog);
						Button b1 = (Button) dialog.findViewById(R.id.button1);
						Button b2 = (Button) dialog.findViewById(R.id.button2);
						final NumberPicker np = (NumberPicker) dialog
								.findViewById(R.id.numberPicker1);
						// The picker allows 1 to 99, does not wrap from 99 back to 1, and blocks
						// focus on its inner field, so the value can be scrolled but not typed.
						np.setMaxValue(99);
						np.setMinValue(1);
						np.setWrapSelectorWheel(false);
						np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

						b1.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								// Choosing 5 calls setInitialNumber(5) and then applyNumbering(4),
								// lights the button and closes the dialog.
								editor.setInitialNumber(np.getValue());

								int startAt = np.getValue() - 1;
								editor.applyNumbering(startAt);

								numberingButton
										.setBackgroundColor(0xff6b6b47);
								dialog.dismiss();
							}
						});
						// Cancel only closes the dialog; numbering stays off and the button keeps
						// its colour.
						b2.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.show();
					}
				}
			} else {
				// Turning numbering off shows a message, ends numbering in the editor and greys
				// the button.
				Application.getDisplayManager().showInformation(
						"Numbering turned off");
				editor.turnOffNumbering();
				numberingButton.setBackgroundColor(0xffc3c3c3);
			}
		}

	}

}
