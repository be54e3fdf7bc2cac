/*
 * Single-method callback interface, maxLimitReached, taking no arguments and returning nothing.
 */
package uk.co.dralaza.mobile.workmobile.ui.android.components;

public interface MaxRichTextListener
{
    public void maxLimitReached ();
}
