package uk.co.dralaza.mobile.workmobile.android.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import uk.co.dralaza.mobile.application.Application;

/**
 * This manages the resizing of image captured
 *
 */
public class CameraImageResizer implements Camera.PictureCallback {
	
	private static final int SAMPLE_SIZE = 1;
	private static final int DEFAULT_RESIZE_WIDTH_HONEYCOMB = 1280;
	private static final int DEFAULT_RESIZE_HEIGHT_HONEYCOMB = 960;
	private static final int DEFAULT_RESIZE_WIDTH_PRE_HONEYCOMB = 640;
	private static final int DEFAULT_RESIZE_HEIGHT_PRE_HONEYCOMB = 480;
	
	private static int resizeWidth;
	private static final int resizeHeight;
	
	private ImageListener imageListener;
	
	/**
	 * Static initialiser to set the resize width and height
	 */
	static {
		if (Build.VERSION.SDK_INT >= 11) {
			resizeWidth = DEFAULT_RESIZE_WIDTH_HONEYCOMB;
			resizeHeight = DEFAULT_RESIZE_HEIGHT_HONEYCOMB;
		} else {
			resizeWidth = DEFAULT_RESIZE_WIDTH_PRE_HONEYCOMB;
			resizeHeight = DEFAULT_RESIZE_HEIGHT_PRE_HONEYCOMB;
		}
	}
	
	/**
	 * Converts a bitmap image into a byte array
	 * 
	 * @param	image					the bitmap image to be converted
	 * 
	 * @return	byte[]					the converted image
	 */
	public static byte[] bitmapToByteArray(Bitmap image) {
		byte[] data = null;
		
		if (image != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			
			Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
			int quality  = Application.getConfigAsInt("PHOTO_QUALITY", 50);
			
			image.compress(format, quality, stream);
			
			data = stream.toByteArray();
			
			try {
				stream.close();
			} catch (Exception e) {}
		}
		
		return data;
	}
	
	/**
	 * Gets the resized image height
	 * 
	 * @return	int					the resized image height
	 */
	public static int getResizeHeight() {
		return resizeHeight;
	}

	/**
	 * Gets the resized image width
	 * 
	 * @return	int					the resized image width
	 */
	public static int getResizeWidth() {
		return resizeWidth;
	}
	
	/**
	 * Create a resized image of the standard width and height parameters. 
	 * Maintain the aspect ratio of the image
	 * 
	 * @param	data				the image to resize
	 * 
	 * @return	Bitmap				the resized image
	 */
	public static Bitmap resizeImage(byte[] data) {
		return resizeImage(data, false);
	}
	
	/**
     * Create a resized image of the standard width and height parameters. 
     * Maintain the aspect ratio.
     * 
     * @param	data				the image to resize
     * @param	keepSize			whether to keep the decoded image's size
     * 
     * @return	Bitmap				the resized image
	 */
	public static Bitmap resizeImage(byte[] data, boolean keepSize) {
		Bitmap resizedImage = null;

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = SAMPLE_SIZE;

			resizedImage = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			if (keepSize 
					|| (resizedImage.getWidth() == CameraImageResizer.getResizeWidth()) 
					&& (resizedImage.getHeight() == CameraImageResizer.getResizeHeight())) {

				Application.log(800, "Not scaling");
			} else {
				Application.log(800, "Scaling");

				final int originalWidth = resizedImage.getWidth();
				final int originalHeight = resizedImage.getHeight();
				int newWidth;
				int newHeight;
				if (originalWidth > originalHeight) {
					newWidth =  CameraImageResizer.getResizeWidth();
					newHeight = originalHeight * CameraImageResizer.getResizeWidth() / originalWidth;
				} else {
					newHeight = CameraImageResizer.getResizeHeight();
					newWidth = originalWidth * CameraImageResizer.getResizeHeight() / originalHeight;
				}
				resizedImage = Bitmap.createScaledBitmap(resizedImage, newWidth, newHeight, true);
			}
		} catch (java.lang.OutOfMemoryError e) {
			resizedImage = null;
			Application.log(900, "OutOfMemoryError onPictureTaken",e);
		}

		return resizedImage;
	}
	
	/**
	 * Rotate the image image provided by onPictureTaken event by the degrees 
	 * specified
	 * 
	 * @param	image				the image to rotate
	 * @param	degrees				the rotation angle in degrees
	 * 
	 * @return	Bitmap				the rotated image
	 */
	public static Bitmap rotateImage(Bitmap image, float degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		
		return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
	}

	/**@return the imageListener*/
	public ImageListener getImageListener() {return imageListener;}

	/*
	 * (non-Javadoc)
	 * @see android.hardware.Camera.PictureCallback#onPictureTaken(byte[], android.hardware.Camera)
	 */
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		/*
		 * Extract EXIF data through a temporary file
		 */
		File temp = new File(Environment.getExternalStorageDirectory(), "WmImages");
		temp.mkdirs();
		File tempImage = new File(temp, "tempim.jpg");
		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(tempImage);
			fos.write(data);
			fos.close();
			
			CameraActivity.exifData = new ExifInterface(tempImage.getAbsolutePath());

			tempImage.delete();
		} catch (Exception e) {
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {}
			}
			tempImage.delete();
		}

		Bitmap resizedImage = null;

		if (data != null) {
			resizedImage = resizeImage(data, true);
		}

		if (imageListener != null) {
			imageListener.imageProcessed(resizedImage);
		}
	}

	/**@param imageListener the image listener to set*/
	public void setImageListener(ImageListener imageListener) {
		this.imageListener = imageListener;
	}
}
