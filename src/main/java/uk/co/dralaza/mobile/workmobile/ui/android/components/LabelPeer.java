/*
 * Displays read-only text for any component model: its caption, a localised "unsupported
 * component" message naming the caption in Unsupported mode, or arbitrary text passed to
 * createPeerStraightText. Either create method builds the TextView and container once, then
 * applies the model's hidden flag and, for models with a required property, re-sets the text
 * through onRequiredChanged. Text stored by createPeerStraightText survives those refreshes until
 * disposePeer clears it.
 */
package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.text.InputFilter;
import android.widget.TextView;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.components.ComponentModel;
import uk.co.dralaza.mobile.components.ComponentWithRequiredProperty;
import uk.co.dralaza.mobile.ui.TextHelper;
import uk.co.dralaza.mobile.ui.components.UnsupportedPeer;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.R;

public final class LabelPeer extends AndroidComponentPeer implements uk.co.dralaza.mobile.ui.components.LabelPeer, UnsupportedPeer
{
	/**
	 * Label shows the model's caption as it is; Unsupported wraps it in the
	 * COMMON_UNSUPPORTED_COMPONENT message.
	 */
	public enum Mode
	{
		Label, Unsupported
	}

	private final ComponentModel model;
	private final Mode mode;
	private ComponentContainer container = null;
	private TextView peer = null;
	/**
	 * Non-null only after createPeerStraightText; while it is set, onRequiredChanged shows it
	 * instead of the caption.
	 */
	private String straightText = null;

	public LabelPeer(ComponentModel model, Mode mode, ApplicationWrapper appWrapper)
	{
		super(appWrapper);
		this.model = model;
		this.mode = mode;
	}

	private String getCaption()
	{
		switch (mode)
		{
			case Unsupported:
				return TextHelper.formatMessage(Application.getText("COMMON_UNSUPPORTED_COMPONENT"), model.getCaption());
			default:
				return model.getCaption();
		}
	}

	public void createPeer()
	{
		if (container == null)
		{
			peer = new TextView(getActivity());
			peer.setTextAppearance(getActivity(), R.style.WorkMobileText);
			peer.setText(getCaption());

			// The length filter caps text set on this view afterwards at 4000 characters.
			InputFilter[] filterArray = new InputFilter[1];
			filterArray[0] = new InputFilter.LengthFilter(4000);
			peer.setFilters(filterArray);

			container = new ComponentContainer();
			container.setControlDecoration(peer, R.drawable.rounded_label);

			container.addPeerView(peer);
			onHiddenChanged(model.isHidden());
			if (model instanceof ComponentWithRequiredProperty)
			{
				final ComponentWithRequiredProperty c = (ComponentWithRequiredProperty) model;
				onRequiredChanged(c.isRequired());
			}
		}
	}

	/**
	 * Unlike createPeer, this adds no control decoration; if the container already exists the call
	 * does nothing and the shown text is not replaced.
	 */
	public void createPeerStraightText(String text)
	{
		if (container == null)
		{
			peer = new TextView(getActivity());
			peer.setTextAppearance(getActivity(), R.style.WorkMobileText);
			straightText = text;
			peer.setText(text); // Straight text, not the model's caption.

			InputFilter[] filterArray = new InputFilter[1];
			filterArray[0] = new InputFilter.LengthFilter(4000);
			peer.setFilters(filterArray);

			container = new ComponentContainer();
			container.addPeerView(peer);
			onHiddenChanged(model.isHidden());
			if (model instanceof ComponentWithRequiredProperty)
			{
				final ComponentWithRequiredProperty c = (ComponentWithRequiredProperty) model;
				onRequiredChanged(c.isRequired());
			}
		}
	}

	public void disposePeer()
	{
		container = null;
		peer = null;
		straightText = null;
	}

	protected ComponentContainer getContainer()
	{
		createPeer();
		return container;
	}

	public void onUserEditableChanged(boolean editable)
	{

	}

	/**
	 * The required flag is not read here; the caption is recomputed, so whatever the model's
	 * caption now holds is shown.
	 */
	public void onRequiredChanged(boolean required)
	{
		// Set the caption text
		if (peer != null) // Field may have been disposed before we get dynamic notifications.
			peer.setText(straightText != null ? straightText : getCaption());
	}
}
