package uk.co.dralaza.mobile.workmobile.ui.android.components;

/**
 * Told by a SegmentedControl which segment has been selected.
 */
public interface SegmentControlListener {

    /**
     * @param index the position of the selected segment.
     * @param text the caption of the selected segment.
     */
    void itemSelected(int index, String text);
}
