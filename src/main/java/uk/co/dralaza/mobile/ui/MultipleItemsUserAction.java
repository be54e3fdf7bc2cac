package uk.co.dralaza.mobile.ui;

import uk.co.dralaza.mobile.collections.Vector;

/**
 * A user action that carries a selection of multiple items.
 */
public final class MultipleItemsUserAction extends UserAction {

    /**
     * The selected data, stored as indices instead of the items.
     * Use the original array to obtain the original data.
     */
    private Vector indices;

    /**
     * Defaults to an empty string rather than null.
     */
    String name = "";
    /**
     * Gets in the selected data.
     * @return data selected in the parent app.
     */
    public Vector getMulipleItemsIndices() {
        // Returns the stored vector itself, which is null until set.
        return this.indices;
    }

    public String getName() {
        return this.name;
    }
    /**
     * Sets in the selected data.
     * @param indices the indices of the selected items.
     */
    public void setMultipleItemsIndices(Vector indices) {
        this.indices = indices;
    }
    public void setName(String name) {
        this.name = name;
    }

}
