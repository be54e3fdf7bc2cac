/*
 * Turns a list of commands into buttons for a list view. `add` appends a command, and `getView`
 * builds or reuses a Button whose caption comes from that command. Each button is tagged with an
 * ImageButtonInfo holding its position, so the one shared click listener can tell which row was
 * pressed. The adapter keeps every button it creates so that `areAllItemsEnabled` can check them.
 * `getCount` reports the public `Count` field, which `add` does not change.
 */
package uk.co.dralaza.mobile.workmobile.ui.android;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;

import java.util.Vector;

import uk.co.dralaza.mobile.ui.Command;

/**
 * A ListAdapter that shows a Button for each of the items
 */
public class ImageButtonAdapter
        implements ListAdapter {
    /**
     * Commands in the order they were added; a list position indexes straight into this vector.
     */
    private Vector<Command> m_objData = new Vector<Command>();
    /**
     * Every button that `getView` has created, in creation order; nothing here removes them.
     */
    private Vector<Button> m_objControls = new Vector<Button>();
    /**
     * Reported by `getCount` and used as the upper bound in `getItemId`.
     */
    public int Count = 0;
    private Context m_objContext;
    private View.OnClickListener m_objOnClickListener;

    public ImageButtonAdapter(Context context,
                              View.OnClickListener onClickListener) {
        m_objContext = context;
        this.m_objOnClickListener = onClickListener;
    }

    /**
     * The text argument is not stored; the button caption comes from the command's `getCaption` in
     * `getView`.
     */
    public void add(String text,
                    Command command) {
        m_objData.add(command);
    }

    /**
     * Returns false at the first created button that is disabled, and returns true when no buttons
     * have been created yet.
     */
    public boolean areAllItemsEnabled() {
        boolean blnAreAllItemEnabled = true;

        for (int intIndex = 0;
             intIndex < m_objControls.size();
             intIndex++) {
            Button objButton = m_objControls.get(intIndex);

            if (!objButton.isEnabled()) {
                blnAreAllItemEnabled = false;

                break;
            }
        }

        return blnAreAllItemEnabled;
    }

    public int getCount() {
        return Count;
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        // Does nothing
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Does nothing
    }

    /**
     * Returns the command shown at that position.
     */
    public Object getItem(int position) {
        return m_objData.get(position);
    }

    /**
     * The id is just the position, so an id does not follow its command if the list changes; this
     * matches `hasStableIds` returning false.
     */
    public long getItemId(int position) {
        if (position >= Count) {
            throw new IndexOutOfBoundsException();
        } else {
            return position;
        }
    }

    public int getItemViewType(int position) {
        return 0;
    }

    public View getView(final int position,
                        View convertView,
                        ViewGroup parent) {
        View objView = convertView;

        // A recycled convertView keeps its earlier listener; its caption and tag are updated
        // below.
        if (convertView == null) {
            // Only new buttons get the listener and join `m_objControls`; a recycled view already
            // has both.
            Button objButton = new Button(m_objContext);
            objButton.setOnClickListener(m_objOnClickListener);
            m_objControls.add(objButton);
            objView = objButton;
        }

        ((Button) objView).setText(m_objData.get(position).getCaption());

        // A new tag is made on each call, with `isBack` left at its default of false.
        ImageButtonInfo objInfo = new ImageButtonInfo();

        objInfo.position = position;
        objView.setTag(objInfo);

        return objView;
    }

    public int getViewTypeCount() {
        return 1;
    }

    public boolean hasStableIds() {
        return false;
    }

    public boolean isEmpty() {
        return false;
    }

    public boolean isEnabled(int position) {
        return true;
    }
}
