/*
 * Package-private callback that receives the per-item selected flags when the dialog's OK is
 * pressed.
 */
package uk.co.dralaza.mobile.workmobile.ui.android.components;

interface MultiSpinnerListener
{
    public void onItemsSelected(boolean[] selected);
}
