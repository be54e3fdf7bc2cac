/*
 * Pages back and forth through a list of record ids starting at a chosen record. The enumerating
 * constructor keeps the chosen id and every id after it, so paging starts at index 0 on that
 * record and never goes before it; the single-id constructor gives a one-record list. Moves clamp
 * at both ends.
 */
package uk.co.dralaza.mobile.ui;

import java.util.Enumeration;

import uk.co.dralaza.mobile.collections.Vector;

/*
 * A general paging helper, which wraps around a list of record ids with an index of the currently
 * selected item.
 */
public final class InlineSubFormPagingHelper {

    private final Vector pagingRecordIds = new Vector();
    private int currentIdx;

    public InlineSubFormPagingHelper(Enumeration recordsEnumeration, int recordId) {
        boolean recordIdFound = false;

        // keeps the given record id and all ids following it
        while (recordsEnumeration.hasMoreElements()) {
            int nextRecordId = ((Integer)recordsEnumeration.nextElement()).intValue();
            // Once the id is seen the flag stays true, e.g. ids 4, 7, 9, 12 with recordId 9 keep
            // [9, 12].
            recordIdFound = recordIdFound || nextRecordId == recordId;

            if (recordIdFound)
                pagingRecordIds.addElement(new Integer(nextRecordId));
        }

        // Without a match the list would be empty and getCurrentRecordId would fail, so
        // construction is refused.
        if (!recordIdFound) {
            throw new IllegalArgumentException(
                    "Record id " + recordId + " wasn't found in the provided working copy data.");
        }
    }

    public InlineSubFormPagingHelper(int recordId) {
        pagingRecordIds.addElement(new Integer(recordId));
    }

    public int getCurrentRecordId() {
        return ((Integer)pagingRecordIds.elementAt(currentIdx)).intValue();
    }

    public boolean isOnFirstRecord() {
        return currentIdx == 0;
    }

    public boolean isOnLastRecord() {
        return currentIdx == pagingRecordIds.size() - 1;
    }

    public void moveNext() {
        // Clamped to the last index, so calling on the last record leaves it unchanged.
        currentIdx = Math.min(currentIdx + 1, pagingRecordIds.size() - 1);
    }

    public void movePrevious() {
        currentIdx = Math.max(currentIdx - 1, 0);
    }

}
