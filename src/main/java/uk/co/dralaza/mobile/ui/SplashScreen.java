package uk.co.dralaza.mobile.ui;

/**
 * Represents the screen that is displayed when the application starts.
 */
public abstract class SplashScreen extends Screen {

    /**
     * Colours are plain ints that stay 0 until set, and they must be set before prepare() to take
     * effect when drawing.
     */
    private int bgColor;
    private String caption;
    private int fgColor;

    /**
     * Returns the height of the screen area excluding any title/status area (if
     * there is one). The returned value <b>must</b> be in device pixels. If the
     * application does not support the display of a splash screen, it must
     * always return <code>-1</code>.
     * 
     * @return the height of the screen area excluding any title/status area (if
     *         there is one).
     */
    public int getScreenHeight() {
        // The default implementation does not support the display of a splash
        // screen.
        return -1;
    }

    /**
     * Returns the width of the screen area excluding any margin there might be
     * either side (if there is one). The returned value <b>must</b> be in
     * device pixels. If the application does not support the display of a
     * splash screen, it must always return <code>-1</code>.
     * 
     * @return the width of the screen area excluding any margin there might be
     *         either side (if ther is one).
     */
    public int getScreenWidth() {
        // The default implementation does not support the display of a splash
        // screen.
        return -1;
    }

    /**
     * Returns the background colour of the splash screen.
     * 
     * @return the background colour of the splash screen.
     */
    public final int getBackgroundColor() {
        return this.bgColor;
    }

    /**
     * Returns the foreground colour of the splash screen.
     * 
     * @return the foreground colour of the splash screen.
     */
    public final int getForegroundColor() {
        return this.fgColor;
    }

    /** 
     * Sets the background colour of the splash screen. Note that this must be called
     * on or before the call to {@link #prepare()} so that the draw method can know what
     * background colour to use.
     * 
     * @param bgColour the background colour.
     */
    public final void setBackgroundColor(int bgColour) {
        // Only stores the value; nothing here triggers a redraw if it is called after prepare().
        this.bgColor = bgColour;
    }

    /**
     * Sets the caption to draw when showing the splash screen if the full image is not actually rendered.
     * 
     * @param caption the caption to set.
     */
    public void setCaption(String caption) {
        this.caption = caption;
    }

    /** 
     * Sets the foreground colour of the splash screen. Note that this must be called
     * on or before the call to {@link #prepare()} so that the draw method can know what
     * foreground colour to use. This foreground colour may be used to show a caption on
     * top of the splash screen image.
     * 
     * @param fgColour the foreground colour.
     */
    public final void setForegroundColor(int fgColour) {
        // Only stores the value; nothing here triggers a redraw if it is called after prepare().
        this.fgColor = fgColour;
    }

    /**
     * Sets the image to draw when showing the splash screen. Note that this must be called on or
     * before the call to {@link #prepare()} so that the draw method can know which image to draw
     * when it is asked to do so.
     * 
     * @param path the path to the image to draw on the splash screen.
     */
    public abstract void setImage(String path);
}
