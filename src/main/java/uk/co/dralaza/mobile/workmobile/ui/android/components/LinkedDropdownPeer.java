/*
 * Presents a MultiItemComponentModel as a searchable dropdown whose adapter reads its items
 * straight from the model. The spinner itself is neither focusable nor clickable; taps land on its
 * container, which hides the soft keyboard, rebuilds the spinner through handleResume and then
 * opens its dialog. The same rebuild runs when MainActivity resumes, because the peer registers as
 * a resume listener in createPeer and unregisters in disposePeer. User selections are written back
 * to the model, and data changes move the spinner to the model's aligned index and show any
 * evaluator error on the container.
 */
package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.io.Serializable;
import java.util.ArrayList;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.components.MultiItemComponentModel;
import uk.co.dralaza.mobile.components.ObservableComponent;
import uk.co.dralaza.mobile.ui.MainMenuScreen;
import uk.co.dralaza.mobile.ui.components.DropdownPeer;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.MainActivity;
import uk.co.dralaza.mobile.workmobile.android.R;
import uk.co.dralaza.mobile.workmobile.evaluator.DataType;
import uk.co.dralaza.mobile.workmobile.ui.android.ActivityResumeListener;

public final class LinkedDropdownPeer extends AndroidComponentPeer implements ActivityResumeListener, Serializable, uk.co.dralaza.mobile.ui.components.LinkedDropdownPeer, DropdownPeer
{
	private final MultiItemComponentModel model;
	boolean selectionSuppressed = true;

	/**
	 * Replaced on every handleResume, so code must go through this field rather than keep a
	 * reference; null before createPeer and after disposePeer.
	 */
	SearchableSpinner spinner;

	private ComponentContainer container;
	/**
	 * The most recent adapter; createArrayAdapter clears the previous one before replacing it.
	 */
	ArrayAdapter<String> adapter = null;

	public LinkedDropdownPeer(MultiItemComponentModel model, ApplicationWrapper appWrapper)
	{
		super(appWrapper);
		this.model = model;
	}

	/**
	 * Holds no item list of its own: the count and the items are read from the model on each call,
	 * so a new adapter reflects the model's current items.
	 */
	class EfficientArrayAdapter extends ArrayAdapter<String> implements Serializable
	{
		public EfficientArrayAdapter(Context context, int resource)
		{
			super(context, resource);
		}

		private class FromStartFilter extends Filter
		{
			@Override
			protected FilterResults performFiltering(CharSequence constraint)
			{
				FilterResults results = new FilterResults();
				ArrayList<String> newList = new ArrayList<String>();
				for (int x = 0; x < model.getItems().length; x++)
					if (model.getItem(x).startsWith((String) constraint)) newList.add(model.getItem(x));
				results.count = newList.size();
				results.values = newList;
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results)
			{
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount()
		{
			return model.getItemCount();
		}

		@Override
		public String getItem(int position)
		{
			return model.getItem(position);
		}

		/**
		 * The closed spinner uses the dropdown row layout, with a down-arrow drawable added on the
		 * right edge.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = super.getDropDownView(position, convertView, parent);
			TextView text = (TextView) view;
			text.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);
			return view;
		}
	}

	@Override
	public ComponentContainer getContainer()
	{
		createPeer();
		return container;
	}

	private ArrayAdapter<String> createArrayAdapter()
	{
		if (adapter != null) adapter.clear();
		adapter = new EfficientArrayAdapter(getActivity(), android.R.layout.simple_list_item_activated_1);
		return adapter;
	}

	@Override
	public void createPeer()
	{
		if (container == null)
		{
			selectionSuppressed = true;
			container = new ComponentContainer(model.getCaption());

			// Give the spinner a customised look from the rounded spinner item attributes
			AttributeSet attrs = Xml.asAttributeSet(getAppWrapper().getApplication().getResources().getXml(R.layout.rounded_spinner_item));

			// The rounded spinner item XML is read as an attribute set to style this first
			// spinner; spinners rebuilt in handleResume are created without it.
			spinner = new SearchableSpinner(getActivity(), attrs);
			spinner.setOnItemSelectedListener(new PeerListener());
			spinner.setClickable(true);

			// Apply the rounded spinner styling.
			if (!model.isReadOnly())
				container.setControlDecoration(spinner, R.drawable.rounded_spinner);
			else
				container.setControlDecoration(spinner, R.drawable.rounded_spinner_readonly);

			container.addPeerView(spinner);

			// Clicks on the container open the spinner's dialog
			final ViewGroup parentView = container.getPeerContainer();
			// The container takes focus and the spinner does not, so focus and taps reach the
			// container's listener.
			parentView.setFocusable(true);
			spinner.setFocusable(false);
			parentView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View parent)
				{

					try
					{
						if (!model.isUserEditable())
						{
							return;
						}

						// Failures here, such as no view currently having focus, are swallowed so
						// the dialog still opens.
						final InputMethodManager imm = (InputMethodManager) ApplicationWrapper.instance.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(ApplicationWrapper.instance.getMainActivity().getCurrentFocus().getWindowToken(), 0);
					}
					catch (Exception ex)
					{
					}

					if (spinner == null) return;
					if (!model.isUserEditable()) return;

					// Each opening rebuilds the spinner, so the steps below act on the fresh
					// instance.
					handleResume();

					selectionSuppressed = false;
					// Launch the dialog
					spinner.setClickable(true);
					spinner.performClick();
					spinner.setClickable(false);
				}
			});

			onHiddenChanged(model.isHidden());
			onListChanged(model.getItems(), model.getSelectedIndex());
			onUserEditableChanged(model.isUserEditable());

			// Set the default index in the spinner.
			if (model.getData() == null)
			{
				// With no data yet, the model may take its default value, provided that value is
				// in the list.
				model.setDefaultValueIfInList();
				model.getData();
			}
			// The selection is aligned to the model's data; position 0 is set first, so a negative
			// index leaves the first item shown.
			model.alignSelectedIndexToObservableData();
			spinner.setSelection(0);
			if (model.getSelectedIndex() >= 0)
			{
				spinner.setSelection(model.getSelectedIndex());
			}

			@SuppressWarnings({ "unchecked", "rawtypes" })
			final ObservableComponent.ValueChangedArgs args = new ObservableComponent.ValueChangedArgs(model);
			model.notifyObservers(args);

			if (MainMenuScreen.inSentFolder()) spinner.setEnabled(false);

			if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).addResumeListener(this);

		}
	}

	@Override
	public void disposePeer()
	{
		// Runs on the UI thread, blocking callers on other threads, because it removes views and
		// unregisters the resume listener.
		final Runnable task = new Runnable()
		{
			public void run()
			{

				if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).removeResumeListener(LinkedDropdownPeer.this);

				if (adapter != null)
				{
					adapter.clear();
					System.gc();
				}
				if (container != null)
				{
					if (spinner != null)
					{
						container.removePeerView(spinner);
					}
				}
				spinner = null;
				container = null;

			}
		};
		if (Application.getDisplayManager().isUIThread())
		{
			task.run();
		}
		else
		{
			Application.getDisplayManager().runUITaskBlocking(task);
		}
	}

	private class PeerListener implements AdapterView.OnItemSelectedListener
	{

		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			if (!selectionSuppressed)
			{
				selectionSuppressed = true;
				return;
			}

			model.alignSelectedIndexToObservableData();
			// Only a position that differs from the model's aligned index is reported, so
			// re-selecting the current item enters no data; the item text goes to
			// onUserDataEntered before the index is stored.
			if (position != model.getSelectedIndex())
			{
				final String item = model.getItem(position);
				model.onUserDataEntered(item);
				model.setSelectedIndex(position);
			}
		}

		public void onNothingSelected(AdapterView<?> parent)
		{

		}
	}

	public void handleResume()
	{
		if (container == null) return;

		container.removePeerView(spinner);
		spinner = new SearchableSpinner(getActivity());
		spinner.setFocusable(false);
		spinner.setOnItemSelectedListener(new PeerListener());
		spinner.setClickable(true);

		if (!model.isReadOnly())
			container.setControlDecoration(spinner, R.drawable.rounded_spinner);
		else
			container.setControlDecoration(spinner, R.drawable.rounded_spinner_readonly);
		container.addPeerView(spinner);

		onHiddenChanged(model.isHidden());
		onListChanged(model.getItems(), model.getSelectedIndex());
		// Unlike createPeer, the editable state here also switches off while the sent folder is
		// shown.
		onUserEditableChanged(model.isUserEditable() && !MainMenuScreen.inSentFolder());
	}

	/**
	 * Also makes the spinner non-clickable so opening stays with the container listener; enabled
	 * follows the flag.
	 */
	public void onUserEditableChanged(boolean editable)
	{
		if (spinner != null)
		{
			spinner.setClickable(false);
			spinner.setEnabled(editable);
		}

	}

	public void onObservableDataChanged(DataType data)
	{

		// An evaluator Error shows its text as the container's error; any other value, null
		// included, clears it.
		if (container != null) container.setErrorText((data instanceof uk.co.dralaza.mobile.workmobile.evaluator.Error ? data.toString() : null));

		// Observers are notified only while the model reports itself stable.
		if (model.isStable())
		{
			model.notifyObservers(new ObservableComponent.ValueChangedArgs(model));
		}

		if (spinner != null)
		{
			model.alignSelectedIndexToObservableData();
			int index = model.getSelectedIndex();
			spinner.setSelection(index);
		}
	}

	/**
	 * Builds a fresh adapter over the model's items and moves the spinner to selectedItem; does
	 * nothing while no spinner exists.
	 */
	public void onListChanged(final String items[], final int selectedItem)
	{
		if (spinner != null)
		{

			spinner.setAdapter(createArrayAdapter());
			spinner.setSelection(selectedItem);
		}
	}

	/**
	 * Re-reads the caption from the model instead of using the flag.
	 */
	public void onRequiredChanged(final boolean required)
	{
		if (container != null)
		{
			final String caption = model.getCaption();
			container.setCaption(caption);
		}
	}
}
