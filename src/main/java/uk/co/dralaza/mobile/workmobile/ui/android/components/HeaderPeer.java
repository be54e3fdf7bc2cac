/*
 * Builds a header for a HeaderModel: a TextView inflated from the header layout shows the model's
 * caption inside a ComponentContainer. The views are built once, on the first createPeer or
 * getContainer call, and disposePeer drops them so the next call rebuilds them.
 */
package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.view.LayoutInflater;
import android.widget.TextView;

import uk.co.dralaza.mobile.components.HeaderModel;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.R;

public final class HeaderPeer extends AndroidComponentPeer implements uk.co.dralaza.mobile.ui.components.HeaderPeer
{
	private final HeaderModel model;
	private ComponentContainer container = null;
	private TextView peer = null;

	public HeaderPeer(HeaderModel model, ApplicationWrapper appWrapper)
	{
		super(appWrapper);
		this.model = model;
	}

	public void createPeer()
	{
		if (container == null)
		{
			container = new ComponentContainer();
			// The header view carries the caption text itself, so the container shows none of its
			// own.
			container.removeCaption();

			// Create an inflater
			LayoutInflater inflater = LayoutInflater.from(getActivity());

			// Inflate the layout
			peer = (TextView) inflater.inflate(R.layout.header, null);

			peer.setText(model.getCaption());

			container.setControlDecoration(peer, R.drawable.rounded_header);

			container.addPeerView(peer);

			onHiddenChanged(model.isHidden());
		}
	}

	public void disposePeer()
	{
		container = null;
		peer = null;
	}

	public ComponentContainer getContainer()
	{
		createPeer();
		return container;
	}

	public void onUserEditableChanged(boolean editable)
	{

	}
}
