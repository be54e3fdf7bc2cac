package uk.co.dralaza.mobile.ui;

import uk.co.dralaza.mobile.collections.Vector;

/**
 * Class that represents a screen with a bunch of read-only text.
 */
public abstract class TextScreen extends Screen {

	/** Action that is sent when the back arrow is pressed. */
    public static final UserAction ACTION_BACK = new UserAction();

	/**
	 * Parallel to emphasise: index i in both vectors belongs to the same paragraph, and
	 * addParagraph is the only method that adds to them.
	 */
	private Vector paragraphs = new Vector();
    private Vector emphasise = new Vector();
    private String title;
    protected Command command = null;
    private boolean hasBack;

	/** Creates a new instance of TextScreen. */
	public TextScreen() {
	}

	/** Adds a back navigation to the screen. */
	public void addBack() {
        hasBack = true;
	}

    public void addCommand(Command command) {
        // Only one command is held; a later call replaces the earlier one.
        this.command = command;
	}

	/**
	 * Adds a text element to the screen.
	 *
	 * @param text      Text of paragraph.
	 * @param emphasis  Flag indicating whether or not the text needs to be
     *                  emphasised in a different colour.
	 */
    public final void addParagraph(String text, boolean emphasis) {
		paragraphs.addElement(text);
        emphasise.addElement(new Boolean(emphasis));
	}

	/**
	 * Called by implementation of a text screen to determine whether or not
	 * to display the back button.
	 *
	 * @return  "true" if a back button should be displayed.
	 */
    protected final boolean hasBack() {
        return hasBack;
	}
	public final int getCount() {
		return paragraphs.size();
	}

	/**
	 * index must be below getCount().
	 */
	public final boolean getEmphasis(int index) {
        return ((Boolean) emphasise.elementAt(index)).booleanValue();
	}

	public final String getText(int index) {
		return (String) paragraphs.elementAt(index);
	}

	/**
	 * Sets the title of the screen.
	 *
	 * @param title    The title.
	 */
	public final void setTitle(String title) {
		this.title = title;
	}
}
