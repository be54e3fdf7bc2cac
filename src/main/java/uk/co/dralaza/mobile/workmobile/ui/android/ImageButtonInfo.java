/*
 * Tag set on adapter buttons, holding list position and back flag.
 */
package uk.co.dralaza.mobile.workmobile.ui.android;

public class ImageButtonInfo {
    public ImageButtonInfo() {
    }

    public int position;
    public boolean isBack;
}
