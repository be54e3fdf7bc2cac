package uk.co.dralaza.mobile.workmobile.android.camera;

import android.graphics.Bitmap;

/**
 * An interface to define an image (bitmap) processing listener
 *
 */
public interface ImageListener {
	/**
	 * Handles the passed image after picture is taken
	 * 
	 * @param	bitmap				the processed image
	 */
	public void imageProcessed(Bitmap bitmap);
}
