package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import uk.co.dralaza.mobile.android.utils.CameraUtils;
import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.components.PhotoModel;
import uk.co.dralaza.mobile.ui.MainMenuScreen;
import uk.co.dralaza.mobile.ui.MediaData;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.android.ActivityResultListener;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.NewPhotoAnnotateActivity;
import uk.co.dralaza.mobile.workmobile.android.R;
import uk.co.dralaza.mobile.workmobile.android.camera.CameraActivity;
import uk.co.dralaza.mobile.workmobile.android.camera.CameraImageResizer;
import uk.co.dralaza.mobile.workmobile.ui.android.AndroidMediaManager;

/**
 * Peer for a photo field: a camera button, a gallery button where the field allows the gallery, a
 * tick once a photo is held and a thumbnail of it that zooms. The camera button takes a photo
 * through CameraActivity, or the platform camera when CameraActivity.usePlatformCameraActivity()
 * says so; once a photo is held it opens CameraActivity's preview of it, from which the photo can
 * be retaken, replaced from the gallery, annotated (NewPhotoAnnotateActivity) or deleted. A photo
 * from the platform camera or the gallery is shown in that preview too when the field offers
 * annotation. The image goes to the model with updateMediaData, as the signature peer hands over
 * its image.
 */
public final class PhotoPeer extends AndroidComponentPeer implements uk.co.dralaza.mobile.ui.components.PhotoPeer {

	/**
	 * Set by CameraActivity when the user leaves its preview for the gallery, so that the picked
	 * photo is shown in the preview again.
	 */
	public static boolean comingFromPreview = false;

	/**
	 * The storage name of the media file written last (set by AndroidMediaManager).
	 */
	public static String lastSavedFilename;

	/**
	 * The file of the photo just annotated. The annotation activity sets it besides its result,
	 * which CameraActivity hands on.
	 */
	public static String newCreatedFileName;

	private static final int CAMERA_REQUEST = 33201;
	private static final int PLATFORM_CAMERA_REQUEST = 33202;
	private static final int GALLERY_REQUEST = 33203;

	private static final int THUMBNAIL_HEIGHT_DP = 150;
	private static final int THUMBNAIL_MAX_PIXELS = 512;

	/**
	 * The tags copied by copyExif: dates, camera, orientation and location. Sizes are left out, as
	 * the copy is usually resized.
	 */
	private static final String[] EXIF_TAGS = {
		ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_DATETIME_DIGITIZED,
		ExifInterface.TAG_OFFSET_TIME, ExifInterface.TAG_OFFSET_TIME_ORIGINAL, ExifInterface.TAG_SUBSEC_TIME,
		ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_FLASH,
		ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_F_NUMBER,
		ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, ExifInterface.TAG_WHITE_BALANCE,
		ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE,
		ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
		ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP, ExifInterface.TAG_GPS_PROCESSING_METHOD
	};

	/**
	 * Where the platform camera writes its photo. Static, as the result may come back to a new
	 * instance of the main activity.
	 */
	private static File platformCameraFile;

	private final PhotoModel model;
	private final ActivityResultListener resultListener = new PhotoActivityResultListener();
	private ComponentContainer container;
	private View peer;
	private ImageButton captureButton;
	private ImageButton galleryButton;
	private ImageView tick;
	private PinchZoomImageView thumbnail;

	public PhotoPeer(PhotoModel model, ApplicationWrapper app) {
		super(app);
		this.model = model;
	}

	/**
	 * Copies the EXIF_TAGS of a photo into the JPEG file at path. A name without a folder, such as
	 * CameraActivity's capture file, is taken from the app's files folder. A failure is logged and
	 * leaves the file as it was.
	 */
	public static void copyExif(ExifInterface oldExif, String path) {
		File file = new File(path);
		if (!file.isAbsolute()) {
			file = ApplicationWrapper.instance.getApplication().getFileStreamPath(path);
		}
		try {
			ExifInterface newExif = new ExifInterface(file.getAbsolutePath());
			for (int i = 0; i < EXIF_TAGS.length; i++) {
				String value = oldExif.getAttribute(EXIF_TAGS[i]);
				if (value != null) {
					newExif.setAttribute(EXIF_TAGS[i], value);
				}
			}
			newExif.saveAttributes();
		} catch (IOException e) {
			Application.log(900, "Failed to copy the EXIF data to " + file.getAbsolutePath(), e);
		}
	}

	@Override
	public void createPeer() {
		// Views are built only once; disposePeer clears container so the next getContainer
		// rebuilds them.
		if (container == null) {
			container = new ComponentContainer(model.getCaption());

			ButtonListener listener = new ButtonListener();
			peer = LayoutInflater.from(getActivity()).inflate(R.layout.photo_peer, container.getPeerContainer(), false);
			captureButton = (ImageButton) peer.findViewById(R.id.button_camera);
			galleryButton = (ImageButton) peer.findViewById(R.id.button_gallery);
			tick = (ImageView) peer.findViewById(R.id.tick);

			captureButton.setOnClickListener(listener);
			galleryButton.setOnClickListener(listener);
			captureButton.setBackgroundColor(getAppWrapper().getApplication().getResources().getColor(R.color.ButtonColor));
			galleryButton.setBackgroundColor(getAppWrapper().getApplication().getResources().getColor(R.color.ButtonColor));

			// The gallery is offered only where the field allows it, and never in the sent folder.
			if (!model.isGalleryAvailable() || MainMenuScreen.inSentFolder()) {
				galleryButton.setVisibility(View.GONE);
			}

			container.addPeerView(peer);
			container.setControlDecoration(peer, R.drawable.rounded_button);

			thumbnail = new PinchZoomImageView(getActivity());
			thumbnail.setAdjustViewBounds(true);
			thumbnail.setMaxHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, THUMBNAIL_HEIGHT_DP,
					getActivity().getResources().getDisplayMetrics()));
			container.addPeerView(thumbnail);

			onHiddenChanged(model.isHidden());
			onMediaDataChanged(model.getMediaData());
			onButtonTextChanged(model.getButtonText());
		}
	}

	@Override
	public void disposePeer() {
		container = null;
		peer = null;
		captureButton = null;
		galleryButton = null;
		tick = null;
		thumbnail = null;
		// A result that arrives after disposal must not reach this peer.
		getAppWrapper().removeActivityResultListener(resultListener);
	}

	@Override
	public ComponentContainer getContainer() {
		createPeer();
		return container;
	}

	/**
	 * The button text itself is not shown; the buttons and the tick show whether a photo is held.
	 */
	@Override
	public void onButtonTextChanged(String text) {
		if (peer != null) {
			boolean captured = model.isMediaDataAssigned();
			captureButton.setImageResource(captured ? R.drawable.active_photo_button_selector : R.drawable.photo_button_selector);
			galleryButton.setImageResource(captured ? R.drawable.active_gallery_button_selector : R.drawable.gallery_button_selector);
			tick.setVisibility(captured ? View.VISIBLE : View.GONE);
			// In the sent folder there is nothing to do without a photo.
			captureButton.setEnabled(captured || !MainMenuScreen.inSentFolder());
		}
	}

	@Override
	public void onMediaDataChanged(MediaData mediaData) {
		if (thumbnail != null) {
			Bitmap bitmap = (mediaData != null) ? decodeThumbnail(mediaData.getData()) : null;
			thumbnail.setImageBitmap(bitmap);
			thumbnail.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onRequiredChanged(boolean required) {
		if (container != null) {
			container.setCaption(model.getCaption());
		}
	}

	/**
	 * Decodes the photo at most THUMBNAIL_MAX_PIXELS on its longer side, turned upright as its
	 * EXIF orientation says. Null when there is no image.
	 */
	private static Bitmap decodeThumbnail(byte[] data) {
		if (data == null || data.length == 0) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int sampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / sampleSize > THUMBNAIL_MAX_PIXELS) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (bitmap != null) {
			try {
				int degrees = new ExifInterface(new ByteArrayInputStream(data)).getRotationDegrees();
				if (degrees != 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(degrees);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				}
			} catch (IOException e) {
				// No EXIF data: shown as decoded.
			}
		}
		return bitmap;
	}

	private void startForResult(Intent intent, int requestCode) {
		PhotoModel.currentActivePhoto = this;
		NewPhotoAnnotateActivity.callingPeer = this;
		getAppWrapper().addActivityResultListener(resultListener);
		try {
			getActivity().startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Application.log(900, "No activity to take or pick a photo.", e);
			Application.getDisplayManager().showError(e);
		}
	}

	/**
	 * Opens CameraActivity: on the photo held when preview is set, else on the camera.
	 */
	private void launchCameraActivity(boolean preview) {
		Intent intent = new Intent(getActivity(), CameraActivity.class);
		if (preview) {
			AndroidMediaManager mediaManager = (AndroidMediaManager) WorkMobile.getApplication().getMediaManager();
			intent.putExtra(CameraActivity.EXTRA_FILENAME, mediaManager.getFile(model.getMediaData()).getAbsolutePath());
		}
		intent.putExtra(CameraActivity.EXTRA_FILE_FORMAT, Bitmap.CompressFormat.JPEG);
		intent.putExtra(CameraActivity.EXTRA_IMAGE_QUALITY, Application.getConfigAsInt("PHOTO_QUALITY", 50));
		intent.putExtra(CameraActivity.GALLERY_AVAILABLE, model.isGalleryAvailable());
		intent.putExtra(CameraActivity.CAPTION, model.getUndecoratedCaption());
		intent.putExtra(CameraActivity.ANNOTATE_AVAILABLE, model.isAnnotateAvailable());
		newCreatedFileName = null;
		startForResult(intent, CAMERA_REQUEST);
	}

	private void launchPlatformCamera() {
		// The camera app writes through a content URI from the FileProvider, which serves the
		// app's files folder.
		File folder = new File(getActivity().getFilesDir(), ".WmImages");
		folder.mkdirs();
		platformCameraFile = new File(folder, Calendar.getInstance().getTimeInMillis() + "wmphoto.jpg");
		Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName(), platformCameraFile);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		PhotoModel.nativeCameraActive = true;
		startForResult(intent, PLATFORM_CAMERA_REQUEST);
	}

	private void launchGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startForResult(intent, GALLERY_REQUEST);
	}

	private void createNoCameraAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(Application.getText("APP_CAMERA_NOT_AVAILABLE")).setCancelable(false)
				.setPositiveButton(Application.getText("COMMON_OK"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.create().show();
	}

	/**
	 * A photo from the gallery replaces the one held only once the user agrees.
	 */
	private void confirmGalleryOverwrite() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(Application.getText("APP_CAMERA_OVERWRITE")).setCancelable(false)
				.setPositiveButton(Application.getText("COMMON_YES"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						launchGallery();
					}
				})
				.setNegativeButton(Application.getText("COMMON_NO"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.create().show();
	}

	private static byte[] readFile(File file) throws IOException {
		return readStream(new FileInputStream(file));
	}

	private static byte[] readStream(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[16384];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Hands a finished photo file to the model, then deletes the file. A file that cannot be read
	 * is logged and left in place.
	 */
	private boolean storePhoto(File file) {
		try {
			model.updateMediaData(readFile(file), file.getAbsolutePath());
			file.delete();
			return true;
		} catch (IOException e) {
			Application.log(900, "PhotoPeer failed to load file: " + file.getAbsolutePath(), e);
			return false;
		}
	}

	/**
	 * Stores a photo from the platform camera or the gallery at the standard photo size, keeping
	 * its EXIF data.
	 */
	private boolean storeResized(File file) {
		try {
			Bitmap bitmap = CameraImageResizer.resizeImage(readFile(file));
			if (bitmap == null) {
				Application.getDisplayManager().showInformation(Application.getText("COMMON_PHOTO_FAILED"));
				return false;
			}
			File resized = new File(getActivity().getCacheDir(), "wmphoto_resized.jpg");
			OutputStream out = new FileOutputStream(resized);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, Application.getConfigAsInt("PHOTO_QUALITY", 50), out);
			} finally {
				out.close();
			}
			try {
				copyExif(new ExifInterface(file.getAbsolutePath()), resized.getAbsolutePath());
			} catch (IOException e) {
				// The picked image carries no EXIF data.
			}
			return storePhoto(resized);
		} catch (IOException e) {
			Application.log(900, "PhotoPeer failed to load file: " + file.getAbsolutePath(), e);
			return false;
		}
	}

	/**
	 * Copies a picked image into the cache folder; null when it cannot be read.
	 */
	private File copyToCache(Uri uri) {
		File file = new File(getActivity().getCacheDir(), "wmphoto_gallery.jpg");
		try {
			byte[] data = readStream(getActivity().getContentResolver().openInputStream(uri));
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return file;
		} catch (Exception e) {
			Application.log(1000, "Failed to copy gallery photo file", e);
			Application.getDisplayManager().showError(e);
			return null;
		}
	}

	private class ButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Hiding the keyboard is best effort; with no focused view this throws and is ignored.
			try {
				InputMethodManager imm = (InputMethodManager) ApplicationWrapper.instance.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(ApplicationWrapper.instance.getMainActivity().getCurrentFocus().getWindowToken(), 0);
			} catch (Exception e) {
			}

			// Briefly making the button focusable pulls focus off any text field, so its edit
			// reaches the model first.
			v.setFocusableInTouchMode(true);
			v.requestFocus();
			v.setFocusableInTouchMode(false);

			boolean captured = model.getMediaData() != null;
			if (v == captureButton) {
				if (captured) {
					launchCameraActivity(true);
				} else if (!MainMenuScreen.inSentFolder()) {
					if (!CameraUtils.isCameraAvailable()) {
						createNoCameraAlert();
					} else if (CameraActivity.usePlatformCameraActivity()) {
						launchPlatformCamera();
					} else {
						launchCameraActivity(false);
					}
				}
			} else if (v == galleryButton) {
				if (captured) {
					confirmGalleryOverwrite();
				} else {
					launchGallery();
				}
			}
		}
	}

	private class PhotoActivityResultListener implements ActivityResultListener {
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Every peer's listener sees every result; only the peer that launched takes it.
			if (PhotoModel.currentActivePhoto != PhotoPeer.this
					|| (requestCode != CAMERA_REQUEST && requestCode != PLATFORM_CAMERA_REQUEST && requestCode != GALLERY_REQUEST)) {
				return;
			}
			PhotoModel.nativeCameraActive = false;
			PhotoModel.clearCameraLaunchedFlag();

			if (requestCode == CAMERA_REQUEST) {
				// A photo in the sent folder is only viewed.
				if (MainMenuScreen.inSentFolder()) {
					return;
				}
				switch (resultCode) {
					case Activity.RESULT_OK:
						// The capture, or the annotated photo, comes back by file name.
						String fileName = (data != null) ? data.getStringExtra(CameraActivity.EXTRA_FILENAME) : null;
						if (fileName == null) {
							fileName = newCreatedFileName;
						}
						newCreatedFileName = null;
						if (fileName != null) {
							File file = new File(fileName);
							storePhoto(file.isAbsolute() ? file : getActivity().getFileStreamPath(fileName));
						}
						break;
					case CameraActivity.RESULT_DELETE_EXISTING:
					case CameraActivity.RESULT_FORCE_DELETE_EXISTING:
						model.deleteMediaData();
						break;
					case PhotoModel.SWITCH_TO_NATIVE_CAMERA:
						launchPlatformCamera();
						break;
					case PhotoModel.LAUNCH_GALLERY:
						launchGallery();
						break;
					default:
						// Cancelled, or backed out of the preview: the photo held stays.
						break;
				}
			} else {
				boolean backToPreview = comingFromPreview || model.isAnnotateAvailable();
				comingFromPreview = false;
				File file = null;
				if (resultCode == Activity.RESULT_OK) {
					if (requestCode == PLATFORM_CAMERA_REQUEST) {
						file = platformCameraFile;
					} else if (data != null && data.getData() != null) {
						file = copyToCache(data.getData());
					}
				}
				if (file != null && file.length() > 0 && storeResized(file) && backToPreview) {
					launchCameraActivity(true);
				}
				if (file != null) {
					file.delete();
				}
				if (requestCode == PLATFORM_CAMERA_REQUEST && platformCameraFile != null) {
					platformCameraFile.delete();
				}
			}
		}
	}
}
