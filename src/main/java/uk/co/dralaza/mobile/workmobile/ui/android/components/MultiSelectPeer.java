/*
 * Shows a multi-choice field as a spinner whose tap opens a dialog of checkbox rows. One shared
 * boolean array, selected, holds the ticked state, and the spinner summary, the dialog rows and
 * every listener read or write it. The model's observable data is a SEPARATOR-joined string of
 * item names, which onObservableDataChanged parses into selected before refreshing the spinner
 * text through setup. Pressing OK writes the comma-joined summary and calls onItemsSelected, which
 * updates the model's item vector. When the model is not user-editable, the selection is copied
 * when the dialog opens and put back on OK. Disposal runs on the UI thread.
 */
package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.MultiSelectModel;
import uk.co.dralaza.mobile.ui.MainMenuScreen;
import uk.co.dralaza.mobile.ui.components.DropdownPeer;
import uk.co.dralaza.mobile.utils.Strings;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.MainActivity;
import uk.co.dralaza.mobile.workmobile.android.R;
import uk.co.dralaza.mobile.workmobile.evaluator.DataType;
import uk.co.dralaza.mobile.workmobile.evaluator.Text;
import uk.co.dralaza.mobile.workmobile.ui.android.ActivityResumeListener;
import uk.co.dralaza.mobile.workmobile.ui.android.DisplayManager;

/**
 * Handles a set of check boxes with a label prompt and
 * allows items to be selected
 */
public final class MultiSelectPeer
        extends AndroidComponentPeer
        implements MultiSpinnerListener, ActivityResumeListener, uk.co.dralaza.mobile.ui.components.MultiSelectPeer, DropdownPeer
{
    ArrayAdapter<String> itemAdapter = null;

    /**
     * Copy of selected taken in performClick when the model is not user-editable; the OK handler
     * uses it to undo any change.
     */
    private boolean[] selectedBeforeChange = null;
    
    /**
     * One flag per model item index. The MultiSpinner constructor creates it, or
     * onObservableDataChanged creates it on demand, and it is shared by the dialog listeners,
     * LAdapter and setup.
     */
    private boolean[] selected;

    /**
     * List of the most recently opened dialog, kept so the row-click listener and the delayed
     * read-only callback can reach it.
     */
    ListView listView = null;

    /**
     * The model.
     */
    private final MultiSelectModel model;

    /**
     * The component container.
     */
    private ComponentContainer container;

    /**
     * The peer.
     */
    private MultiSpinner peer;

    public MultiSelectPeer(MultiSelectModel model, ApplicationWrapper appWrapper)
    {
        super(appWrapper);
        this.model = model;
    }

    @Override
    public void createPeer()
    {
        if (container == null)
        {

            container = new ComponentContainer(model.getCaption());

            // The items are copied into a CharSequence array because MultiSpinner takes its
            // entries in that form.
            CharSequence[] options = new CharSequence[model.getItems().length];

            String[] items = model.getItems();

            for (int i = 0; i < items.length; i++)
            {
                options[i] = items[i];
            }

            peer = new MultiSpinner(getActivity(), options);

            peer.setMultiSpinnerListener(this);
            peer.setClickable(true);
            container.addPeerView(peer);

            // The background decoration depends on the read-only flag.
            if (model.isReadOnly() == false)
            {
                container.setControlDecoration(peer, R.drawable.rounded_edittext);
            }
            else
            {
                container.setControlDecoration(peer, R.drawable.rounded_button_readonly);
            }
            // The container takes focus instead of the spinner itself.
            container.getPeerContainer().setFocusable(true);
            peer.setFocusable(false);

            onHiddenChanged(model.isHidden());
            onListChanged(model.getItems(), model.getSelectedIndex());
            onUserEditableChanged(model.isUserEditable());

            // Registers for resume callbacks; disposePeer removes this registration.
            if (getActivity() instanceof MainActivity)
            {
                ((MainActivity) getActivity()).addResumeListener(this);
            }

            // Newline-separated data with no carriage return is rewritten to use model.SEPARATOR
            // and stored back quietly, so the parser below can split it. For example, "A\nB"
            // becomes "A", then SEPARATOR, then "B".
            String observableDataLabel = model.getObservableData().toString();
            if (observableDataLabel != null && observableDataLabel.length() > 0)
            {
                if (observableDataLabel.indexOf("\n") != -1
                        && observableDataLabel.indexOf("\r") == -1)
                {
                    observableDataLabel = Strings.replaceAll(observableDataLabel, "\n", model.SEPARATOR);
                    model.setObservableDataQuietly(observableDataLabel);
                }
            }

            String romovedCR = (observableDataLabel == null) ? "" : observableDataLabel;

            // Along with parsing the selection, this calls peer.setup(), which sets the spinner's
            // summary text.
            onObservableDataChanged(new Text(romovedCR));

        }

    }

    @Override
    public void disposePeer()
    {
        // Every step touches views or listeners, so the whole task runs on the UI thread.
        Runnable disposeTask = new Runnable()
        {
            @Override
            public void run()
            {

                if (getActivity() instanceof MainActivity)
                {
                    ((MainActivity) getActivity()).removeResumeListener(MultiSelectPeer.this);
                }

                if (itemAdapter != null)
                {
                    itemAdapter.clear();
                    System.gc();
                }

                if (container != null && peer != null)
                {
                    container.removePeerView(peer);
                }

                peer = null;
                container = null;
            }
        };

        // On the UI thread the task runs at once; otherwise it is handed to runUITaskBlocking.
        if (Application.getDisplayManager().isUIThread())
        {
            disposeTask.run();
        }
        else
        {
            Application.getDisplayManager().runUITaskBlocking(disposeTask);
        }
    }

    @Override
    public ComponentContainer getContainer()
    {
        // Creates the views on demand; createPeer does nothing once the container exists.
        createPeer();
        return container;
    }

    @Override
    public void handleResume()
    {
    }

    /**
     * Spinner whose click opens a custom checkbox dialog instead of the normal dropdown; its own
     * adapter holds a single string, the comma-joined summary.
     */
    class MultiSpinner extends Spinner
    {

        private CharSequence[] entries;

        private MultiSpinnerListener listener;
        
        private DialogInterface.OnMultiChoiceClickListener mOnMultiChoiceClickListener = new DialogInterface.OnMultiChoiceClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked)
            {
                try
                {
                    InputMethodManager inputManager = (InputMethodManager) ApplicationWrapper.instance.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(ApplicationWrapper.instance.getMainActivity().getCurrentFocus().getWindowToken(), 0);

                }
                catch (Exception e)
                {
                }

                // A checked change is recorded only when the model is user-editable.
                if (model.isUserEditable())
                {
                    selected[which] = isChecked;
                }
            }
        };

        private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView adapterView, View view, int position, long id)
            {
                if (MainMenuScreen.inSentFolder())
                {
                    return;
                }

                // A row tap flips the flag and then redraws the rows, because LAdapter.getView
                // reads selected again for each row; in read-only mode taps change nothing.
                if (model.isUserEditable())
                {
                    selected[position] = !selected[position];
                    ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                }
            }

        };

        private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {            	
                if (model.isUserEditable() == false)
                {
                    // Read-only: restore the selection taken when the dialog opened
                    if (selectedBeforeChange != null)
                    {
                        for (int i = 0; i < selected.length; i++)
                        {
                            selected[i] = selectedBeforeChange[i];
                        }
                    }
                }
                else
                {
                    // Appends ", " after each selected entry and trims the final two characters.
                    // For example, with A and C ticked out of [A, B, C], "A, C, " becomes "A, C".
                    // An empty selection leaves an empty string here, unlike the placeholder that
                    // setup uses.
                    final StringBuffer spinnerBuffer = new StringBuffer();
                    for (int i = 0; i < entries.length; i++)
                    {
                        if (selected[i])
                        {
                            spinnerBuffer.append(entries[i]);
                            spinnerBuffer.append(", ");
                        }
                    }
                    if (spinnerBuffer.length() > 2)
                    {
                        spinnerBuffer.setLength(spinnerBuffer.length() - 2);
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter(getContext(),
                            R.layout.multi_spinner_item, new String[]
                            {
                                spinnerBuffer.toString()
                            });
                    setAdapter(adapter);
                    // createPeer sets the listener to the enclosing peer, which writes the
                    // selection to the model.
                    if (listener != null)
                    {
                        listener.onItemsSelected(selected);
                    }
                }

                dialog.dismiss();
            }
        };

        public MultiSpinner(Context context, CharSequence[] items)
        {
            super(context);
            entries = items;
            // When items is null, selected is not created here and is left for
            // onObservableDataChanged to create.
            if (items != null)
            {
                selected = new boolean[items.length];
            }
        }

        @Override
        public boolean performClick()
        {
            // Returning true marks the click as handled without opening the dialog.
            if (MainMenuScreen.inSentFolder())
            {
                return true;
            }

            if (model.isUserEditable() == false)
            {
                // Copies the current flags so the OK handler can undo any change while the model
                // is read-only.
                selectedBeforeChange = new boolean[selected.length];
                for (int i = 0; i < selected.length; i++)
                {
                    selectedBeforeChange[i] = selected[i];
                }
            }
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final ListView listView;

            // A new list is inflated on every open and stored in the peer field, which replaces
            // the previous dialog's list.
            listView = (ListView) layoutInflater.inflate(R.layout.multi_select_list_view, null, false);
            MultiSelectPeer.this.listView = listView;

            listView.setAdapter(new LAdapter(getContext()));
            listView.setOnItemClickListener(mOnItemClickListener);

            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setPositiveButton(android.R.string.ok, mOnClickListener)
                    .setView(listView)
                    .create();

            // Touching outside does not close the dialog, so only OK or cancel, such as the back
            // key, ends it.
            dialog.setCanceledOnTouchOutside(false);

            // Cancelling (e.g. back key) restores the selection held when the dialog opened.
            final boolean[] selectedAtOpen = selected.clone();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface cancelledDialog)
                {
                    // Copies back into the same array rather than swapping it, so everything that
                    // holds selected sees the restored flags.
                    System.arraycopy(selectedAtOpen, 0, selected, 0, selected.length);
                }
            });

            if (model.isUserEditable() == false)
            {

                // Runs 100 ms later on the DisplayManager handler. It reads the peer's listView
                // field, so it acts on whichever list was opened most recently.
                Runnable callback = new Runnable()
                {
                    public void run()
                    {
                        ListView currentListView = MultiSelectPeer.this.listView;
                        if (currentListView != null)
                        {
                            // With a single item the divider is hidden.
                            if (model.getItemCount() == 1)
                            {
                                currentListView.setDivider(null);
                            }
                            currentListView.setClickable(false);
                            currentListView.setFocusable(false);
                        }
                    }
                };
                Handler handler = DisplayManager.getHandler();
                handler.postDelayed(callback, 100);
            }
            else
            {
                if (model.getItemCount() == 1)
                {
                    if (listView != null)
                    {
                        listView.setDivider(null);
                    }
                }
            }

            dialog.show();
            return true;
        }

        public void setMultiSpinnerListener(MultiSpinnerListener listener)
        {
            this.listener = listener;
        }

        /**
         * Builds the same comma-joined summary as the OK handler but shows "Select Option(s)" when
         * nothing is ticked, then installs it as a one-element adapter so the spinner displays it.
         */
        public void setup()
        {
            StringBuffer spinnerBuffer = new StringBuffer();
            for (int i = 0; i < entries.length; i++)
            {
                if (selected[i])
                {
                    spinnerBuffer.append(entries[i]);
                    spinnerBuffer.append(", ");
                }
            }
            if (spinnerBuffer.length() > 2)
            {
                spinnerBuffer.setLength(spinnerBuffer.length() - 2);
            }
            if (spinnerBuffer.length() == 0)
            {
                spinnerBuffer.append("Select Option(s)");
            }

            ArrayAdapter<String> adapter = new ArrayAdapter(getContext(),
                    R.layout.multi_spinner_item, new String[]
                    {
                        spinnerBuffer.toString()
                    });
            setAdapter(adapter);

        }
    }

    @Override
    public void onItemsSelected(boolean[] selected)
    {
        // Starts from the model's current selected vector and adds or removes each item by index.
        // The NoUpdate calls change only the vector, and a single update at the end writes it
        // back. Nothing changes when the model is not user-editable.
        Vector itemVector = model.getSelectedItems();
        if (model.isUserEditable() == true)
        {
            String[] items = model.getItems();
            for (int i = 0; i < items.length; i++)
            {
                if (selected[i])
                {
                    itemVector = model.addItemNoUpdate(model.getItem(i), itemVector);
                }
                else
                {
                    itemVector = model.removeItemNoUpdate(model.getItem(i), itemVector);
                }
            }
            model.updateObservableDataFromItemVector(itemVector);
        }
    }

    public void onListChanged(String[] items, int selected)
    {
        CharSequence[] options = new CharSequence[items.length];

        for (int i = 0; i < items.length; i++)
        {
            options[i] = items[i];
        }
    }

    @Override
    public void onObservableDataChanged(DataType newData)
    {
        // Data that is not Text leaves the flags untouched; only the spinner text is refreshed
        // below.
        if (newData instanceof Text)
        {
            String value = newData.toString();
            // A trailing separator ends the last token too. For example, "A", SEPARATOR, "B",
            // SEPARATOR yields the tokens A and B, and then indexOf finds no more separators.
            value = value + model.SEPARATOR;
            if (selected == null)
            {
                if (model.getItems() != null)
                {
                    selected = new boolean[model.getItems().length];
                }
            }
            if (selected != null)
            {
                // All flags are cleared first so items missing from the data end up unticked.
                for (int i = 0; i < selected.length; i++)
                {
                    selected[i] = false;
                }
            }

            // Split on the separator and mark every matching item; the loop ends when no separator is left
            boolean atLeastOneToken = true;
            int tokenStartIndex = 0;
            while (atLeastOneToken)
            {
                try
                {
                    // When no separator remains, indexOf returns -1, substring throws, and the
                    // catch below ends the loop.
                    String token = value.substring(tokenStartIndex, value.indexOf(model.SEPARATOR, tokenStartIndex));
                    tokenStartIndex = value.indexOf(model.SEPARATOR, tokenStartIndex) + model.SEPARATOR.length();

                    String[] items = model.getItems();

                    for (int a = 0; a < items.length; a++)
                    {
                        // The match is exact and case-sensitive; only the first item with that
                        // name is ticked, and tokens that match no item are ignored.
                        if (items[a].compareTo(token) == 0)
                        {
                            selected[a] = true;
                            break;
                        }
                    }
                }
                catch (Exception e)
                {
                    atLeastOneToken = false;
                }
            }
        }

        // The summary is refreshed only once the spinner exists; before createPeer, only the flags
        // are updated.
        if (peer != null)
        {
            peer.setup();
        }

    }

    @Override
    public void onRequiredChanged(boolean required)
    {
        // The required flag is not used directly; the caption is read again from the model.
        if (container != null)
        {
            container.setCaption(model.getCaption());
        }
    }

    @Override
    public void onUserEditableChanged(boolean editable)
    {
    }

    /**
     * Row adapter over the model's items. getView inflates a new row on each call rather than
     * reusing convertView and sets the tick from selected[position]. The checkbox is made
     * non-focusable and non-clickable so taps reach the list's item click listener.
     */
    class LAdapter extends ArrayAdapter<String>
    {

        public LAdapter(Context context)
        {
            super(context, R.layout.multi_select_row_layout, model.getItems());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.multi_select_row_layout, parent, false);
            TextView textView = (TextView) rowView.findViewById(R.id.firstLine);

            final CheckBox checkBox = (CheckBox) rowView.findViewById(
                    androidx.appcompat.R.id.checkbox);
            if (selected[position])
            {
                checkBox.setChecked(true);
            }
            else
            {
                checkBox.setChecked(false);
            }
            checkBox.setFocusable(false);
            checkBox.setClickable(false);
            textView.setText(model.getItem(position));

            return rowView;

        }
    }

}
