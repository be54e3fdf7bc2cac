/*
 * Shows a plain button labelled with the model's button text; a tap forwards straight to the
 * model's onButtonTriggered. The views are built lazily by getContainer and dropped by
 * disposePeer.
 */
package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.view.View;
import android.widget.Button;

import uk.co.dralaza.mobile.components.CustomButtonModel;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.R;

public final class CustomButtonPeer extends AndroidComponentPeer implements uk.co.dralaza.mobile.ui.components.CustomButtonPeer {
	private final CustomButtonModel model;
	private ComponentContainer container;
	private Button peer;

	public CustomButtonPeer(final CustomButtonModel model,final ApplicationWrapper applicationWrapper) {
		super(applicationWrapper);
		this.model=model;
	}

	/**
	 * Runs only while container is null, so the views are built once per dispose cycle.
	 */
	public void createPeer() {
		if(null==container) {
			container=new ComponentContainer(model.getCaption());
			peer=new Button(getActivity());
			peer.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					model.onButtonTriggered();
				}
			});
			container.setControlDecoration(peer,R.drawable.rounded_button);
			container.addPeerView(peer);
			// Applies the model's current hidden state and text to the new views.
			onHiddenChanged(model.isHidden());
			onButtonTextChanged(model.getButtonText());
		}
	}

	public void disposePeer() {
		peer=null;
		container=null;
	}

	public ComponentContainer getContainer() {
		createPeer();
		return container;
	}

	@Override
	public void onButtonTextChanged(final String buttonText) {
		// Does nothing once disposePeer has cleared the button.
		if(null!=peer) {
			peer.setText(buttonText);
		}
	}

	public void onUserEditableChanged(boolean userEditable) {}
}
