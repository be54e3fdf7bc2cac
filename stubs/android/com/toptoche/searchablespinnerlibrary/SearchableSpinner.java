// Stand-in for the searchablespinnerlibrary's SearchableSpinner (not served on Maven Central): a
// Spinner whose click opens a dialog listing its items under a search box, filtered with the
// library's SearchableFromStartAdapter (kept in the project). Only the members the app calls.
package com.toptoche.searchablespinnerlibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

public class SearchableSpinner extends Spinner {

	public SearchableSpinner(Context context) {
		super(context);
	}

	public SearchableSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The library shows its own search dialog fragment. This stub instead builds a plain
	 * AlertDialog with an EditText over a ListView. It falls back to the ordinary Spinner popup
	 * when there is no adapter or the spinner is disabled.
	 */
	@Override
	public boolean performClick() {
		SpinnerAdapter spinnerAdapter = getAdapter();
		if (spinnerAdapter == null || !isEnabled()) {
			return super.performClick();
		}
		final List<String> items = new ArrayList<String>();
		for (int i = 0; i < spinnerAdapter.getCount(); i++) {
			items.add(String.valueOf(spinnerAdapter.getItem(i)));
		}
		final SearchableFromStartAdapter adapter = new SearchableFromStartAdapter(getContext(), android.R.layout.simple_list_item_1, items);
		EditText search = new EditText(getContext());
		search.setSingleLine(true);
		search.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				adapter.getFilter().filter(s.toString());
			}
		});
		ListView list = new ListView(getContext());
		list.setAdapter(adapter);
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(search);
		layout.addView(list);
		final AlertDialog dialog = new AlertDialog.Builder(getContext()).setView(layout)
				.setNegativeButton(android.R.string.cancel, null).create();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setSelection(items.indexOf(adapter.getItem(position)));
				dialog.dismiss();
			}
		});
		dialog.show();
		return true;
	}
}
