/*
 * Shows a tappable panel built from the explorer_button layout, with a title and a list of label
 * texts from the model. getContainer builds the views once and rebuilds the labels on every call.
 * A tap hides the soft keyboard and then calls the model's onButtonTriggered. disposePeer clears
 * every view reference, which turns refreshLabels and onButtonTextChanged into no-ops until the
 * next build.
 */
package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Enumeration;

import uk.co.dralaza.mobile.components.ExplorerButtonModel;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.R;

public final class ExplorerButtonPeer extends AndroidComponentPeer implements uk.co.dralaza.mobile.ui.components.CustomButtonPeer {
	private final ExplorerButtonModel model;
	private ViewGroup peer;
	private ComponentContainer container;
	private TextView title;
	private LinearLayout labelLayout;

	public ExplorerButtonPeer(final ExplorerButtonModel model,final ApplicationWrapper applicationWrapper) {
		super(applicationWrapper);
		this.model=model;
	}

	/**
	 * Clears and refills the label list from model.labels. When the model has no form, the list is
	 * left empty and the background is not changed.
	 */
	private void refreshLabels() {
		if (peer==null || labelLayout==null) {
			return;
		}
		labelLayout.removeAllViews();
		if (null!=model.getForm()) {
			boolean anyLabels=false;
			try
			{
				for(Enumeration e=model.labels();e.hasMoreElements();) {
					String label=(String)e.nextElement();
					TextView text=new TextView(getActivity());
					text.setTextAppearance(getActivity(),R.style.WorkMobileText_Small);
					text.setText(label);
					labelLayout.addView(text,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
					anyLabels=true;
				}
			}
			catch(NullPointerException npe)
			{
				// Keep the labels added so far
			}
			// With at least one label the panel gets a fully transparent background (alpha 0).
			// With none it gets half-transparent grey (alpha 128, RGB 170,170,170).
			if(anyLabels == true)
			{
				peer.setBackgroundColor(Color.argb(0, 255, 255, 255));
			}
			else
			{
				peer.setBackgroundColor(Color.argb(128, 170, 170, 170));
			}
		}
	}

	public void createPeer() {
		if(null==container) {
			// This container is created without a caption.
			container=new ComponentContainer();

			LayoutInflater inflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			peer=(ViewGroup)inflater.inflate(R.layout.explorer_button,null);
			peer.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					// Any failure while hiding the keyboard is ignored, so the model is still
					// notified.
					try
					{
						((InputMethodManager)ApplicationWrapper.instance.getMainActivity().getSystemService(
								Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
										ApplicationWrapper.instance.getMainActivity().getCurrentFocus().getWindowToken(), 0);	
					}
					catch(Exception e)
					{}

					model.onButtonTriggered();
				}
			});
			title=(TextView)peer.findViewById(R.id.explorer_button_title);
			labelLayout=(LinearLayout)peer.findViewById(R.id.explorer_button_label_list);

			container.setControlDecoration(peer,R.drawable.rounded_button);
			container.addPeerView(peer);
			onHiddenChanged(model.isHidden());
			onButtonTextChanged(model.getButtonText());
		}
	}

	public void disposePeer() {
		container=null;
		peer=null;
		title=null;
		labelLayout=null;
	}

	/**
	 * Refreshes the labels each time the container is fetched, so they follow the model's current
	 * state.
	 */
	protected ComponentContainer getContainer() {
		createPeer();
		refreshLabels();
		return container;
	}

	@Override
	public void onButtonTextChanged(final String buttonText) {
		// Uses model.getTitleText rather than the buttonText argument, and refreshes the labels
		// along with the title.
		if (null!=title) {
			String text=model.getTitleText();
			title.setText(text);
			refreshLabels();
		}
	}

	public void onUserEditableChanged(boolean userEditable) {}
}
