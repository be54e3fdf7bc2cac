/*
 * Runs an in-app photo capture and preview screen. onCreate opens an existing photo, named in the
 * intent extras, straight into preview; otherwise it drives the hardware camera through a surface
 * preview and captures on a tap, using autofocus with a timeout. The captured bitmap comes back
 * through imageProcessed. From the preview the user can retake, pick from the gallery, annotate,
 * delete or confirm, and each path finishes with a result code the caller acts on. Flash mode
 * persists in shared preferences, and static fields carry the EXIF data, cached bitmap and
 * camera-choice flags across instances and into the annotator.
 */
package uk.co.dralaza.mobile.workmobile.android.camera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import uk.co.dralaza.mobile.android.utils.CameraUtils;
import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.components.PhotoModel;
import uk.co.dralaza.mobile.ui.Command;
import uk.co.dralaza.mobile.ui.MainMenuScreen;
import uk.co.dralaza.mobile.workmobile.android.ActivityResultListener;
import uk.co.dralaza.mobile.workmobile.android.NewPhotoAnnotateActivity;
import uk.co.dralaza.mobile.workmobile.android.PhotoAnnotateActivity;
import uk.co.dralaza.mobile.workmobile.android.R;
import uk.co.dralaza.mobile.workmobile.android.WorkMobileActivity;
import uk.co.dralaza.mobile.workmobile.ui.android.AndroidMediaManager;
import uk.co.dralaza.mobile.workmobile.ui.android.CommandListener;
import uk.co.dralaza.mobile.workmobile.ui.android.DisplayManager;
import uk.co.dralaza.mobile.workmobile.ui.android.components.PhotoPeer;
import uk.co.dralaza.mobile.workmobile.ui.android.components.PinchZoomImageView;

/**
 * Camera and photo preview activity.
 */
public class CameraActivity extends WorkMobileActivity implements CommandListener, SurfaceHolder.Callback, ImageListener, ActivityResultListener
{
	/**
	 * Decides whether the caller should use the platform camera app rather than this screen. While
	 * supportsUserCameraChoice is true, the user's stored choice in nativeChosen decides alone.
	 * Otherwise the Samsung test runs first, so a Samsung device that is not a Note model returns
	 * false even on KitKat or later. An HTC Desire on KitKat or later returns true. Any other
	 * non-HTC device returns true from KitKat on.
	 */
	public static boolean	usePlatformCameraActivity()
	{
		if ( supportsUserCameraChoice )
		{
			return nativeChosen;
		}
		
		// Samsung Note models (sm-n) always use the platform camera activity.
		boolean usePlatformCameraActivity = false;
		String model = android.os.Build.MODEL;
		String manufacturer = android.os.Build.MANUFACTURER;
		if (model.toLowerCase().contains("samsung") || manufacturer.toLowerCase().contains("samsung"))
		{
			if (model.toLowerCase().contains("sm-n"))
			{
				usePlatformCameraActivity = true;
			}
		}
		else if (model.contains("HTC Desire") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			usePlatformCameraActivity = true;
		}
		else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && ! manufacturer.toLowerCase().contains("htc") )
		{
			usePlatformCameraActivity = true;
		}
		return usePlatformCameraActivity;
	}

	/**
	 * The confirmed photo is written under this name with openFileOutput, so it lives in the app's
	 * private files directory. The caller receives the name, not a path.
	 */
	private static final String CAPTURE_FILENAME	= "PhotoCapture.jpg";
	
	// Flash mode is kept in shared preferences.
	private static final String FLASH_PREF_KEY = "flashMode";
	public static final String PREFS_NAME = "FlashPrefs";
	public static final String GALLERY_AVAILABLE = "GalleryAvailable";
	public static final String CAPTION = "Caption";
	public static final String ANNOTATE_AVAILABLE = "AnnotateAvailable";

	/**
	 * The same key names the source photo in the launching intent and the written file in the
	 * result intent.
	 */
	public static final String EXTRA_FILENAME = "uk.co.dralaza.mobile.workmobile.android.CameraActivity.filename";
	public static final String EXTRA_FILE_FORMAT = "uk.co.dralaza.mobile.workmobile.android.CameraActivity.fileFormat";
	public static final String EXTRA_IMAGE_QUALITY = "uk.co.dralaza.mobile.workmobile.android.CameraActivity.imageQuality";

	/**
	 * ANNOTATE_REQ_CODE is the request code for the annotator started from the preview. Its result
	 * is handled in onActivityResult.
	 */
	public static final int CAMERA_ACTIVITY_REQUEST = 0;	
	public static final int ANNOTATE_REQ_CODE = 1066;

	/**
	 * RESULT_DELETE_EXISTING comes from confirming after an overwrite cleared the image.
	 * RESULT_FORCE_DELETE_EXISTING comes from the delete button's confirmation dialog.
	 */
	public static final int RESULT_DELETE_EXISTING = 1;
	public static final int RESULT_FORCE_DELETE_EXISTING = 1984;

	/**
	 * If autofocus has not called back within this many milliseconds, the picture is taken anyway.
	 */
	private static final int AUTO_FOCUS_TIMEOUT_MS = 5000;

    private FixedAspectRatioSurfaceView surfaceView;
    boolean pinchZoomEnabled = true;
    private SurfaceHolder surfaceHolder;
    private boolean previewRunning;
	private Bitmap lastImage;
	private CompressFormat fileFormat;
	private int imageQuality;
	public boolean annotatorStarted = false;
	private Camera camera;
	private boolean supportsNormalFlash;
	private boolean supportsAutoFlash;
	private boolean supportsTorch;
	private boolean supportsRedEye;
	private boolean supportAFlash;
	private String flashMode;
	private boolean initialisedFlashMode = false;
	private Menu menu = null;
	/**
	 * Guards against a second capture while one is in flight. It also stops flash menu changes
	 * from restarting the camera. showCamera clears it once a fresh camera is set up, and
	 * launchAnnotateActivity sets it.
	 */
	private volatile boolean takingPhoto = false;
	private boolean annotateAvailable = false;
	private boolean galleryAvailable = false;
	private String titleText = "";
	/**
	 * True once the shown image differs from the file the caller supplied. It decides whether
	 * returnResult writes anything.
	 */
	private boolean dataChanged;
	/**
	 * Static, so the annotator can read the same EXIF object that returnResult later copies into
	 * the written file. onCreate resets it on every launch.
	 */
	public static ExifInterface exifData;
	/**
	 * Longest side allowed for a photo loaded from file. Larger images are scaled down by
	 * resizeImage.
	 */
	static int maxImageSize = 2048;
	static int savedOrientation;
	public static ActivityResultListener activityResultListener;

	private static final int KITKAT = 19;
	/**
	 * Per instance, so the screen orientation is locked only once per instance, to whatever
	 * orientation was current at creation.
	 */
	boolean orientationApplied = false;
	public static boolean nativeChosen;
	public static boolean supportsUserCameraChoice = true;
	
	/**
	 * Holds the photo loaded from file. It is static and recycled on stop or on the next create,
	 * except while the annotator is running and may still be using it.
	 */
	static Bitmap cachedBitmap;
	
	/**
	 * Rotates a loaded photo to match the current display rotation. At ROTATION_0 a landscape or
	 * square image is turned 90 degrees, for example 4000x3000 becomes 3000x4000. At ROTATION_90 a
	 * portrait image is turned 270 degrees. At ROTATION_180 the image is returned unchanged.
	 */
	private Bitmap changeExifOrientation( Bitmap input )
	{
		if (input == null)
			return null;

		Context context = getApplicationContext();
		WindowManager wm = (WindowManager) context.getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int rotation = display.getRotation();

		int height = input.getHeight();
		int width = input.getWidth();
		switch (rotation)
		{
		case Surface.ROTATION_0:
			if (height <= width)
				return rotateImage( input, 90F );
			return input;
		case Surface.ROTATION_90:
			if (height > width)
				return rotateImage( input, 270F );
			return input;
		case Surface.ROTATION_180:
			return input;
		default:
			// Other rotations yield no image, so the camera is shown instead.
			return null;
		}
	}

	/**
	 * Records which flash modes the device offers. The support flags are only ever set, never
	 * cleared. The device's current flash mode is adopted only when no mode was already restored
	 * from preferences, so a stored user choice wins.
	 */
	private void deriveFlashSupport(Camera.Parameters parameters)
	{
		List<String> flashList = parameters.getSupportedFlashModes();
		if (flashList != null)
		{
			if (flashList.contains(Camera.Parameters.FLASH_MODE_ON))
				supportsNormalFlash = true;

			if (flashList.contains(Camera.Parameters.FLASH_MODE_AUTO))
				supportsAutoFlash = true;

			if (flashList.contains(Camera.Parameters.FLASH_MODE_TORCH))
				supportsTorch = true;

			if (flashList.contains(Camera.Parameters.FLASH_MODE_RED_EYE))
				supportsRedEye = true;
		}
		supportAFlash = supportsNormalFlash | supportsAutoFlash | supportsRedEye | supportsTorch;
		if ( supportAFlash && ! initialisedFlashMode )
		{
			flashMode = parameters.getFlashMode();
			initialisedFlashMode  = true;
		}
	}

	/**
	 * Returns 90 for a landscape bitmap and 0 for a portrait or square one.
	 */
	private static int fixOrientation( Bitmap loadBitmap )
	{
		if (loadBitmap.getWidth() > loadBitmap.getHeight() )
		{
			return 90;
		}
		else
		{
			return 0;
		}
	}


	/**
	 * Opens the camera and applies settings in two rounds. First come flash and autofocus. The
	 * parameters are then re-read from the device, so the size choice works from what it actually
	 * accepted. The preview size is chosen to match the resizer's target aspect ratio, and the
	 * picture size is the smallest supported size at least as large as that preview.
	 */
	private void initCamera()
	{
		camera = CameraUtils.tryGetCamera();
		Camera.Parameters parameters = camera.getParameters();
		deriveFlashSupport(parameters);
		if (flashMode != null)
			parameters.setFlashMode(flashMode);
		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		stuffCameraParameters(parameters);
		parameters = camera.getParameters();
		Camera.Size size = setBestPreviewSize(parameters, CameraImageResizer.getResizeWidth(), CameraImageResizer.getResizeHeight()); 
		setBestPictureSize(parameters, size.width, size.height);
		stuffCameraParameters(parameters);
	}

	/**
	 * The bitmap and EXIF data are handed over through static setters, not the intent. Setting
	 * takingPhoto keeps flash menu changes from restarting the camera. annotatorStarted keeps
	 * onPause from finishing this activity and keeps onStop from recycling the shared bitmap.
	 */
	private void launchAnnotateActivity()
	{
		PhotoPeer.newCreatedFileName = null;
		NewPhotoAnnotateActivity.setImageToEdit(lastImage);
		NewPhotoAnnotateActivity.setExifdata(exifData);
		NewPhotoAnnotateActivity.setIsSignature( false );
		takingPhoto = true;
		Intent intent = new Intent(this, NewPhotoAnnotateActivity.class);
		PhotoAnnotateActivity.isSketchSig = false;
		startActivityForResult(intent, ANNOTATE_REQ_CODE);
		annotatorStarted = true;
	}

	/**
	 * attempt to pull in the photo (based on the filename provided in the intent extras)
	 *.
	 * 
	 * @return the bitmap loaded in from the photo (or will be null if no photo to load)
	 */
	private Bitmap loadBitmap(String _filename)
	{
		// Returns null when the name is null, the file is missing, or decoding fails. Any
		// exception while opening or decoding is logged, not thrown. Unless media encryption is
		// turned off, the file is decrypted through the application's cryptographic provider
		// before decoding.
		Bitmap b = null;

		if (_filename != null)
		{
			File f = new File(_filename);

			if (f.exists())
			{
				FileInputStream fis = null;
				try
				{
					fis = new FileInputStream(f);
					if (!AndroidMediaManager.neverUseEncryptionForMedia)
					{
						b = BitmapFactory.decodeStream(Application.getCryptographicProvider().openInputStream(fis));
					}
					else
					{
						b = BitmapFactory.decodeStream(fis);
					}
				}
				catch (Exception fnfe)
				{
					Application.log(900, "loadBitmap() encountered FileNotFoundException even though File.exists() returned true!", fnfe);
				}
				finally
				{
					if (fis != null)
					{
						try
						{
							fis.close();
						}
						catch (IOException ioe)
						{
							Application.log(500, "loadBitmap() failed to close stream.", ioe);
						}
					}
				}
			}
		}

		return b;
	}

	/**
	 * Scales so the longer side becomes 2048 and the shorter side keeps the proportion, truncated
	 * by integer division. For example, 4000x3000 becomes 2048x1536, and 3000x4000 becomes
	 * 1536x2048. Returns null if scaling runs out of memory.
	 */
	public static Bitmap resizeImage( Bitmap loadBitmap)
	{

		Bitmap result = null;
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;

			int width = loadBitmap.getWidth();
			int height = loadBitmap.getHeight();

			int scaledHeight = 0;
			int scaledWidth = 0;

			// Scale the longer side down to the maximum size, keeping the proportions.
			if (width > height)
			{
				scaledWidth = maxImageSize;
				scaledHeight = (height * maxImageSize) / width;

			}
			else
			{
				scaledWidth = (maxImageSize * width) / height;
				scaledHeight = 2048;
			}

			result = Bitmap.createScaledBitmap(loadBitmap, scaledWidth, scaledHeight, true);
		}
		catch (OutOfMemoryError ome)
		{
			Application.log(900, "OutOfMemoryError onPictureTaken", ome);
		}
		return result;

	}

	/**
	 * The image is written only when dataChanged is set. imageProcessed sets it, and onCreate
	 * clears it after showing the loaded file, so confirming an unchanged photo cancels. The
	 * caller gets only the name of the app-private file, never the bitmap. With no image, the
	 * result asks the caller to delete the existing photo.
	 */
	private void returnResult()
	{
		if (dataChanged)
		{
			Intent dataIntent = new Intent();
			if (lastImage != null)
			{
				String message = "Unknown error when attempting to write photo data.";

				try
				{
					FileOutputStream fos = openFileOutput(CAPTURE_FILENAME, MODE_PRIVATE);

					lastImage.compress(fileFormat, imageQuality, fos);
				}
				catch (FileNotFoundException e)
				{
					message = "Failed to open file when attempting to write photo data.";
					Application.log( 1000, message, e);
				}
				catch (RuntimeException e)
				{
					Application.log( 1000, message, e);
				}

				if ( exifData != null )
				{
					try
					{
						// The parse acts as a check. If the orientation tag is absent or not a
						// number, it throws, and the EXIF copy is skipped.
						Integer.parseInt(exifData.getAttribute(ExifInterface.TAG_ORIENTATION));
						PhotoPeer.copyExif(exifData, CAPTURE_FILENAME );
					}
					catch (Exception e)
					{
						// No exif data to mangle
					}
				}		
				dataIntent.putExtra(EXTRA_FILENAME, CAPTURE_FILENAME);
				setResult(RESULT_OK, dataIntent);
			}
			else
				setResult(RESULT_DELETE_EXISTING);
		}
		else
		{
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	/**
	 * Rotates about the origin by the given degrees and returns a new filtered bitmap. Width and
	 * height swap for 90 or 270 degrees.
	 */
	public static Bitmap rotateImage( Bitmap loadBitmap, float degrees)
	{
		Matrix matrix = new Matrix();
		int orientation = fixOrientation(loadBitmap);
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(loadBitmap, 0, 0, loadBitmap.getWidth(), loadBitmap.getHeight(), matrix, true);
	}

	/**
	 * Chooses the smallest-area supported picture size that is at least maxWidth by maxHeight in
	 * both dimensions. For a 1280x720 preview, with 1280x720, 1920x1080 and 4000x3000 on offer,
	 * 1280x720 wins. If no size is large enough, the requested size is passed through as it is.
	 */
	private static void setBestPictureSize(Camera.Parameters parameters, int maxWidth, int maxHeight)
	{
		List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
		int largestWidth = 0;
		int largestHeight = 0;
		int largestArea = 0;
		Iterator<Camera.Size> iter = sizes.iterator();
		while (iter.hasNext())
		{
			Camera.Size size = iter.next();
			int width = size.width;
			int height = size.height;
			if (width >= maxWidth && height >= maxHeight)
			{
				int area = width * height;
				if (largestArea == 0 || area < largestArea)
				{
					largestArea = area;
					largestWidth = width;
					largestHeight = height;
				}
			}
		}

		if (largestArea != 0)
		{
			maxWidth = largestWidth;
			maxHeight = largestHeight;
		}

		parameters.setPictureSize(maxWidth, maxHeight);
	}

	/**
	 * Sorts preview sizes by ascending area, then walks them, tracking the best aspect-ratio
	 * difference from the target. Despite its name, largestArea holds that difference. A later,
	 * larger size replaces the current pick whenever its difference is less than the pick's plus
	 * 0.01. Target 16:9 with sizes 640x480, 1280x720 and 1920x1080: 640x480 is taken first with
	 * difference 0.444, then 1280x720 with difference 0, then 1920x1080 also with difference 0, so
	 * the largest close match wins.
	 */
	private static Camera.Size setBestPreviewSize(Camera.Parameters parameters, int maxWidth, int maxHeight)
	{
		Camera.Size result = null;
		double largestArea = 0.0f;
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		if (sizes != null)
		{
			Collections.sort(sizes, new Comparator<Camera.Size>(){

				@Override
				public int compare(Camera.Size s1, Camera.Size s2)
				{
					return s1.width*s1.height - s2.width*s2.height;
				}});
			double desiredAspectRatio = maxWidth / (double) maxHeight;
			Iterator<Camera.Size> iter = sizes.iterator();
			while (iter.hasNext())
			{
				Camera.Size size = iter.next();
				int width = size.width;
				int height = size.height;
				double area = Math.abs((width / (double) height) - desiredAspectRatio);
				if (result == null || area - largestArea < 0.01 )
				{
					largestArea = area;
					result = size;
				}
			}
		}

		if (result != null)
		{
			parameters.setPreviewSize(result.width, result.height);
		}

		return result;
	}

	/**
	 * Builds the live camera screen. This also runs on retake, and again after a flash change, to
	 * restart the camera.
	 */
	private void showCamera()
	{
		// SWITCH_TO_NATIVE_CAMERA tells the caller to open the platform camera instead. The launch
		// flags are cleared after finishing.
		if (usePlatformCameraActivity())
		{
			super.setResult(PhotoModel.SWITCH_TO_NATIVE_CAMERA);
			super.finish();
			PhotoModel.nativeCameraActive = false;
			PhotoModel.clearCameraLaunchedFlag();
		}
		else
		{
			try
			{
				// requestWindowFeature throws once content has been set. That is the case when
				// this runs again after the preview layout, so the failure is ignored.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

			}
			catch (Exception e)
			{

			}

			setContentView(R.layout.camera_surface);
			getWindow().getDecorView().getRootView().findViewById(R.id.buttonlayout).setVisibility(View.VISIBLE);
			ImageButton cameraButton = (ImageButton) getWindow().getDecorView().getRootView().findViewById(R.id.button_camera);
			TextView titleWidget = (TextView) getWindow().getDecorView().getRootView().findViewById(R.id.title);
			titleWidget.setText( titleText );

			cameraButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick( View v )
				{
					boolean shouldTakePhoto = false;

					// Only the first tap of a capture goes ahead. Further taps do nothing until
					// showCamera clears the flag.
					if ( !takingPhoto )
					{
						shouldTakePhoto = true;
						takingPhoto = true;
					}

					if ( shouldTakePhoto )
					{							
						// Prepare temporary Runnable so that we can use it to wait on to handle cases when the auto focus fails.
						final CameraImageResizer resizer = new CameraImageResizer();	
						resizer.setImageListener(CameraActivity.this);

						final Runnable timeoutTask = new Runnable()
						{
							public void run()
							{
								try
								{
									camera.takePicture( null, null, resizer );
									camera.cancelAutoFocus();
								}
								catch (Exception e)
								{
								}
							}
						};

						// The fallback capture is scheduled before autofocus starts. A successful
						// autofocus callback removes it, so normally only one takePicture runs.
						DisplayManager.getHandler().postDelayed( timeoutTask, AUTO_FOCUS_TIMEOUT_MS );

						camera.autoFocus(new Camera.AutoFocusCallback()
						{
							public void onAutoFocus(boolean success, Camera camera)
							{
								try
								{
									camera.takePicture( null, null, resizer );
									DisplayManager.getHandler().removeCallbacks( timeoutTask );
								}
								catch (Exception e)
								{
								}
							}
						});
					}
				}
			});

			surfaceView = (FixedAspectRatioSurfaceView) findViewById(R.id.camera_surface);
			surfaceHolder = surfaceView.getHolder();

			// A NullPointerException while opening or configuring the camera ends the activity
			// with result code 0, before any surface callback is registered.
			try
			{
				initCamera();
			}
			catch (NullPointerException e)
			{
				super.setResult(0);
				super.finish();
				return;
			}

			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();
			// Fixes the surface view's aspect ratio to the chosen preview size, so the preview is
			// not stretched.
			surfaceView.setPreviewSize(size.width, size.height);
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

			takingPhoto = false;
			// supportAFlash is only known after initCamera, so a menu already created is rebuilt
			// to show the right flash items.
			if ( menu != null )
			{
				menu.clear();
				onCreateOptionsMenu(menu);
			}
		}
	}
	private void showErrorMessage(String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setCancelable(false).setPositiveButton(Application.getText("COMMON_OK"), new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Sets comingFromPreview on PhotoPeer before finishing.
	 */
	private void showGallery()
	{
		super.setResult(PhotoModel.LAUNCH_GALLERY);
		// LAUNCH_GALLERY tells the caller to open the gallery.
		PhotoPeer.comingFromPreview = true;
		super.finish();
	}

	/**
	 * 
	 * @param showCamera
	 *            - true if we should switch on to showcamera, false if user
	 *            chose to use photo from gallery
	 */
	private void showOverWriteWarning(final boolean showCamera)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(Application.getText("APP_CAMERA_OVERWRITE")).setCancelable(false).setPositiveButton(Application.getText("COMMON_YES"), new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				// dataChanged is set, so a later tick asks the caller to delete the photo unless a
				// new capture replaces it.
				lastImage = null;
				File file = new File(CAPTURE_FILENAME);
				if (file.exists())
					file.delete();
				try
				{
					// Asks the system to rescan external storage after the delete.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
				}
				catch ( Exception e)
				{
				}
				dataChanged = true;

				// The preview is stopped before switching, because showCamera replaces the layout
				// and opens the camera again.
				if (previewRunning)
				{
					camera.stopPreview();
				}
				if (showCamera)
				{
					showCamera();
				}
				else
				{
					showGallery();
				}
			}

		}).setNegativeButton(Application.getText("COMMON_NO"), new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Camera.setParameters throws a RuntimeException for values the device rejects. Ignoring it
	 * leaves the previous settings in force.
	 */
	private void stuffCameraParameters(Camera.Parameters parameters)
	{
		try
		{
			camera.setParameters(parameters);
		}
		catch (RuntimeException e)
		{
		}
	}



	/**
	 * Launches the annotator through the display manager's UI task runner instead of calling it
	 * directly.
	 */
	public void annotate()
	{
		Runnable annotateTask = new Runnable( )
		{
			@Override
			public void run()
			{
				launchAnnotateActivity();
			}

		};
		Application.getDisplayManager().runUITask( annotateTask );

	}

	/* Called when the captured image is ready.
	 * (non-Javadoc)
	 * @see uk.co.dralaza.mobile.workmobile.android.camera.ImageListener#imageProcessed(android.graphics.Bitmap)
	 */
	@Override
	public void imageProcessed( final Bitmap image )
	{
		// Called for each capture and for a photo loaded in onCreate. A null image keeps any
		// previous bitmap, builds the preview anyway, and then shows the failure message. The old
		// bitmap is recycled only when a new one replaces it.
		dataChanged = true;
		boolean fail = false;
		if (image != null)
		{
			if (lastImage != null)
				lastImage.recycle();
			lastImage = image;
		}
		else
			fail = true;

		try
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		catch (Exception e)
		{
		}

		setContentView(R.layout.preview_window);
		ImageView imagePreview =(ImageView) findViewById(R.id.imagePreview);
		// The layout's own ImageView is swapped for a PinchZoomImageView placed in the panel, so
		// the preview can be zoomed.
		if ( pinchZoomEnabled )
		{
			LinearLayout layout = (LinearLayout) findViewById(R.id.panelLayout);
			layout.removeAllViews();
			PinchZoomImageView zoomImageView = new PinchZoomImageView(this);
			layout.addView(zoomImageView);
			imagePreview = zoomImageView;
		}
		
		imagePreview.setImageBitmap(lastImage);

		View buttonLayout = getWindow().getDecorView().getRootView().findViewById(R.id.buttonlayout);
		buttonLayout.setVisibility(View.VISIBLE);

		ImageButton cameraButton = (ImageButton) getWindow().getDecorView().getRootView().findViewById(R.id.button_camera);
		ImageButton galleryButton = (ImageButton) getWindow().getDecorView().getRootView().findViewById(R.id.button_gallery);
		ImageButton annotateButton = (ImageButton) getWindow().getDecorView().getRootView().findViewById(R.id.button_annotate);
		ImageButton tickButton = (ImageButton) getWindow().getDecorView().getRootView().findViewById(R.id.tick);
		ImageButton deleteButton = (ImageButton) getWindow().getDecorView().getRootView().findViewById(R.id.button_delete);
		TextView titleWidget = (TextView) getWindow().getDecorView().getRootView().findViewById(R.id.title);
		titleWidget.setText( titleText );

		cameraButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick( View v )
			{
				// With an image present, retake and gallery first ask whether to overwrite it.
				// Otherwise they switch straight away.
				if (lastImage != null)
					showOverWriteWarning(true);
				else
					showCamera();
			}
		});
		galleryButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick( View v )
			{
				if (lastImage != null)
					showOverWriteWarning(false);
				else
					showGallery();
			}
		});

		annotateButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick( View v )
			{
				annotate();
			}
		});

		tickButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				returnResult();
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// Confirming finishes with RESULT_FORCE_DELETE_EXISTING, which asks the caller to
				// delete its photo whatever dataChanged holds.
				AlertDialog.Builder aBuilder = new AlertDialog.Builder(CameraActivity.this);
				aBuilder.setTitle( Application.getText( "COMMON_PHOTO_DELETE" ) );
				aBuilder.setMessage( Application.getText( "COMMON_PHOTO_DELETE_CONFIRM" ) );
				aBuilder.setPositiveButton(Application.getText( "COMMON_YES" ),
						new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();

						setResult( RESULT_FORCE_DELETE_EXISTING );
						finish();
					}
				});
				aBuilder.setNegativeButton(Application.getText( "COMMON_NO" ),
						new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
					}
				});

				AlertDialog alert11 = aBuilder.create();
				alert11.show();
			}
		});

		// Only one of the gallery and camera buttons is shown: gallery when the caller allows it,
		// otherwise retake.
		if( ! galleryAvailable )
		{
			galleryButton.setVisibility( View.GONE );
			cameraButton.setVisibility( View.VISIBLE );
		}
		else
		{
			galleryButton.setVisibility( View.VISIBLE );
			cameraButton.setVisibility( View.GONE );
		}
		if ( annotateAvailable )
		{
			annotateButton.setVisibility( View.VISIBLE );
		}
		else
		{
			annotateButton.setVisibility( View.GONE );
		}
		tickButton.setVisibility( View.VISIBLE );
		
		if ( fail )
		{
			showErrorMessage(Application.getText("COMMON_PHOTO_FAILED"));
		}
	}

	/**
	 * Whatever the request or result code, the caller receives RESULT_OK with the annotator's data
	 * intent, and this activity closes.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Pass the returned result on to the caller.
		super.setResult( RESULT_OK, data );
		super.finish();
	};
	
	@Override
	public void onBackPressed()
	{
		// Provide a way out with a dedicated result code.
		setResult( 9691909 );
		finish();
	}

	/**
	 * Only fileFormat and a non-zero imageQuality are required. A missing filename simply leads to
	 * the live camera.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String model = android.os.Build.MODEL;
		String manufacturer = android.os.Build.MANUFACTURER;

		setCommandListener(this);

		exifData = null;

		// Locks the screen to the orientation at launch. Square is treated as portrait and
		// undefined as landscape, so a rotation does not recreate the activity in the middle of a
		// capture.
		if ( ! orientationApplied )
		{

			savedOrientation = getResources().getConfiguration().orientation;
			Context context = getApplicationContext();
			WindowManager wm = (WindowManager) context.getSystemService(WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int rotation = display.getRotation();
			switch ( savedOrientation )
			{
			case Configuration.ORIENTATION_LANDSCAPE:
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case Configuration.ORIENTATION_SQUARE:
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case Configuration.ORIENTATION_UNDEFINED:
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			}

			orientationApplied = true;

		}


		// A stored flash key with a null value counts as not initialised. deriveFlashSupport then
		// adopts the device's mode instead.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		initialisedFlashMode = settings.contains(FLASH_PREF_KEY );
		if ( initialisedFlashMode )
		{
			flashMode = settings.getString( FLASH_PREF_KEY, null );		
			if ( flashMode == null )
			{
				initialisedFlashMode = false; // Try again
			}
		}
		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		Intent intent = getIntent();
		String filename = null;
		Bundle extras = intent.getExtras();
		if (extras.containsKey(EXTRA_FILENAME))
			filename = extras.getString(EXTRA_FILENAME);

		Serializable object = extras.getSerializable(EXTRA_FILE_FORMAT);
		if (object instanceof CompressFormat)
		{
			fileFormat = (CompressFormat) object;
		}
		try
		{
			galleryAvailable = extras.getBoolean( GALLERY_AVAILABLE );
			titleText = extras.getString( CAPTION );
			annotateAvailable = extras.getBoolean( ANNOTATE_AVAILABLE );
		}
		catch( Exception e )
		{

		}
		imageQuality = extras.getInt(EXTRA_IMAGE_QUALITY);

		if (fileFormat == null || imageQuality == 0) throw new IllegalStateException("CameraActivity is missing required intent extras.");

		// A bitmap left over from an earlier instance is recycled here, unless this instance has
		// started the annotator.
		if ((cachedBitmap != null) && ( ! annotatorStarted) )
		{
			cachedBitmap.recycle();
			cachedBitmap = null;
		}

		try
		{
			if (( filename != null ) && (filename.length() > 0) ) 
			{
				exifData = new ExifInterface(filename);
			}
			else
				exifData = null;		
		}
		catch (Exception e)
		{
			exifData = null;
		}

		// On Samsung devices the screen is forced to landscape and the photo is loaded without
		// rotation. Other devices rotate it to match the display, and at ROTATION_270 that yields
		// null, which leads to the live camera.
		if (model.toLowerCase().contains("samsung") || manufacturer.toLowerCase().contains("samsung"))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			cachedBitmap = loadBitmap(filename);
		}
		else
		{
			cachedBitmap = changeExifOrientation(loadBitmap(filename));
		}
		
		// An existing photo opens straight into preview, and dataChanged is cleared so confirming
		// keeps that file as it is. With no loadable file the camera is shown instead.
		if ( cachedBitmap != null )
		{
			if ((cachedBitmap.getWidth() > maxImageSize) || (cachedBitmap.getHeight() > maxImageSize))
			{
				cachedBitmap = CameraActivity.resizeImage( cachedBitmap );
			}
			imageProcessed( cachedBitmap );
			dataChanged = false;		
		}
		else
		{
			showCamera();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// The flash menu is inflated only when the device offers at least one flash mode, and each
		// item is shown only if its mode is supported. The menu is kept so showCamera can rebuild
		// it.
		if( supportAFlash )
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.camera_menu, menu);
			menu.findItem(R.id.flash_on).setVisible( supportsNormalFlash );
			menu.findItem(R.id.flash_auto).setVisible( supportsAutoFlash );
			menu.findItem(R.id.flash_torch).setVisible( supportsTorch );
			menu.findItem(R.id.flash_red_eye).setVisible( supportsRedEye );
		}
		this.menu = menu;
		return true;
	}


	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// The cases assign Camera.Parameters constants, so any different selection changes the
		// reference and restarts the camera with the new mode. Nothing restarts while takingPhoto
		// is set.
		String oldFlashMode = flashMode;
		boolean processed = false;
		switch (item.getItemId())
		{
		case R.id.flash_on:
			flashMode = Camera.Parameters.FLASH_MODE_ON;
			processed = true;
			break;
		case R.id.flash_auto:
			flashMode = Camera.Parameters.FLASH_MODE_AUTO;
			processed = true;
			break;
		case R.id.flash_red_eye:
			flashMode = Camera.Parameters.FLASH_MODE_RED_EYE;
			processed = true;
			break;
		case R.id.flash_off:
			flashMode = Camera.Parameters.FLASH_MODE_OFF;
			processed = true;
			break;
		case R.id.flash_torch:
			flashMode = Camera.Parameters.FLASH_MODE_TORCH;
			processed = true;
			break;
		default:
			break;
		}
		if ( (flashMode != oldFlashMode) && !takingPhoto )
		{
			if (previewRunning)
				camera.stopPreview();

			showCamera(); // Restart camera
		}

		return processed || super.onOptionsItemSelected(item);
	}


	@Override
	public void onPause()
	{
		super.onPause();
		// The annotator's result comes back through onActivityResult, so the activity waits for it.
		if ( ! annotatorStarted )
		{
			setResult(RESULT_CANCELED);
			super.finish();
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		super.onPrepareOptionsMenu(menu);

		// Ticks the menu item matching the current flash mode. A mode with no matching item leaves
		// nothing ticked.
		if( ! usePlatformCameraActivity() )
		{
			if( supportAFlash )
			{
				MenuItem switchMenuItem = null;
				if (flashMode.equals( Camera.Parameters.FLASH_MODE_OFF ) )
				{
					switchMenuItem = menu.findItem(R.id.flash_off);
				}
				else if (flashMode.equals( Camera.Parameters.FLASH_MODE_AUTO ) )
				{
					switchMenuItem = menu.findItem(R.id.flash_auto);
				}
				else if (flashMode.equals( Camera.Parameters.FLASH_MODE_ON ) )
				{
					switchMenuItem = menu.findItem(R.id.flash_on);
				}
				else if (flashMode.equals( Camera.Parameters.FLASH_MODE_RED_EYE ) )
				{
					switchMenuItem = menu.findItem(R.id.flash_red_eye);	
				}
				else if (flashMode.equals( Camera.Parameters.FLASH_MODE_TORCH ) )
				{
					switchMenuItem = menu.findItem(R.id.flash_torch);
				}
				if ( switchMenuItem != null )
					switchMenuItem.setChecked(true);
			}
		}
		return true;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		//If the current document preview is in the sent folder then we need to disable 
		//the buttons that allow the user to do things that aren't permitted in the sent folder.
		if ( MainMenuScreen.inSentFolder() )
		{
			// findViewById returns null when the current layout has no such view, so each button
			// is hidden only if it is present.
			View annotateButton = findViewById( R.id.button_annotate );
			if( annotateButton != null )
			{
				annotateButton.setVisibility( View.GONE );
			}

			View cameraButton = findViewById( R.id.button_camera );
			if( cameraButton != null )
			{
				cameraButton.setVisibility( View.GONE );
			}

			View galleryButton = findViewById( R.id.button_gallery );
			if( galleryButton != null )
			{
				galleryButton.setVisibility( View.GONE );
			}

			View deleteButton = findViewById( R.id.button_delete );
			if( deleteButton != null )
			{
				deleteButton.setVisibility( View.GONE );
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		// The flash mode is saved only once it has been read from preferences or from the device.
		// A null is never stored over a saved choice.
		if ( flashMode != null && initialisedFlashMode ) // Only store if we've
			// already read
			// them.
		{
			editor.putString( FLASH_PREF_KEY, flashMode );
			// Commit the edits!
			editor.commit();
		}
		// The bitmap is kept while the annotator runs, because it may have been passed there as
		// lastImage.
		if ((cachedBitmap != null) && ( ! annotatorStarted) )
		{
			cachedBitmap.recycle();
			cachedBitmap = null;
		}
	}

	@Override
	public void selected( Command command )
	{	
	}

	/**
	 * The preview starts here, not in surfaceCreated, because this callback follows creation and
	 * again on each size or format change. The preview is stopped before the display is
	 * re-attached. If startPreview throws, previewRunning is left as it was.
	 */
	@Override
	public void surfaceChanged( SurfaceHolder holder, int format, int width, int height )
	{
		if (previewRunning)
		{
			camera.stopPreview();
		}

		try
		{
			camera.setPreviewDisplay(holder);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception ise)
		{
			ise.printStackTrace();
		}

		try
		{
			camera.startPreview();
			previewRunning = true;
		}
		catch (Exception e)
		{
		}

	}


	@Override
	public void surfaceCreated( SurfaceHolder holder )
	{
	}

	/**
	 * The camera is released whenever the surface goes, so the next showCamera must open it again
	 * through initCamera.
	 */
	@Override
	public void surfaceDestroyed( SurfaceHolder holder )
	{
		if (previewRunning)
		{
			camera.stopPreview();
		}

		previewRunning = false;
		camera.release();
	}

}
