/*
 * Shows an ImageModel's picture by decoding its media bytes into a bitmap inside an ImageView, or
 * shows a localised "image missing" text when the model has no media data or the media has no
 * bytes. The view is built once per container, and disposePeer clears every view reference so the
 * next getContainer rebuilds from the model's current data.
 */
package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.components.ImageModel;
import uk.co.dralaza.mobile.ui.MediaData;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;

public final class ImagePeer extends AndroidComponentPeer implements uk.co.dralaza.mobile.ui.components.ImagePeer
{
	private final ImageModel model;
	private ImageView imagePeer = null;
	private TextView missingImagePeer = null;
	private ComponentContainer container = null;

	public ImagePeer(ImageModel model, ApplicationWrapper appWrapper)
	{
		super(appWrapper);
		this.model = model;
	}

	public void createPeer()
	{
		if (container == null)
		{
			container = new ComponentContainer();
			// Reset so the choice below between the image and the missing-image text depends only
			// on this build's data.
			imagePeer = null;

			// Create the image peer
			final MediaData imageData = model.getMediaData();
			if (imageData != null)
			{
				final byte[] data = imageData.getData();
				if (data != null)
				{
					imagePeer = new ImageView(getActivity());
					imagePeer.setAdjustViewBounds(true);
					final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					imagePeer.setImageBitmap(bitmap);
					try
					{
						// An unparseable colour string is logged with code 900, and the image then
						// gets no background colour.
						imagePeer.setBackgroundColor(Color.parseColor(model.getBackgroundColour()));
					}
					catch (IllegalArgumentException e)
					{
						Application.log(900, "Illegal bg colour value for image: \"" + model.getBackgroundColour() + "\"", e);
					}
					// Alignment 0, 1 and 2 pin the scaled image to the start, centre it without
					// enlarging it, or pin it to the end; any other value leaves the ImageView's
					// default scale type.
					switch (model.getAlignment())
					{
						case 0:
							imagePeer.setScaleType(ScaleType.FIT_START);
							break;
						case 1:
							imagePeer.setScaleType(ScaleType.CENTER_INSIDE);
							break;
						case 2:
							imagePeer.setScaleType(ScaleType.FIT_END);
							break;
					}
				}
			}

			if (imagePeer != null)
			{
				container.addPeerView(imagePeer);
			}
			else
			{
				missingImagePeer = new TextView(getActivity());
				missingImagePeer.setText(Application.getText("APP_IMAGE_MISSING"));
				container.addPeerView(missingImagePeer);
			}

			onHiddenChanged(model.isHidden());
		}
	}

	public void disposePeer()
	{
		container = null;
		imagePeer = null;
		missingImagePeer = null;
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
