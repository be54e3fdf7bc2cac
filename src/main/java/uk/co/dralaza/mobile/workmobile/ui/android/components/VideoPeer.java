/*
 * Backs a video form field on Android. It builds a capture button, plus a gallery button outside
 * the sent folder, launches either the platform camera or a content picker, and puts the result
 * into an app-owned file whose name and folder the model then stores. Each launch method writes
 * the target name and folder into VideoModel's static currentVideoFilename and currentVideoFolder
 * and registers resultListener. The result listener reads those same statics back, so a launch
 * must come before its result, and a second launch in between overwrites the target. Stored media
 * data is a "folder::file" string that getButtonText and dataCaptured split back into the model's
 * fields.
 */
package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.components.VideoModel;
import uk.co.dralaza.mobile.ui.MainMenuScreen;
import uk.co.dralaza.mobile.ui.MediaData;
import uk.co.dralaza.mobile.ui.TextHelper;
import uk.co.dralaza.mobile.workmobile.android.ActivityResultListener;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.MainActivity;
import uk.co.dralaza.mobile.workmobile.android.R;

public final class VideoPeer extends AndroidComponentPeer implements
		uk.co.dralaza.mobile.ui.components.VideoPeer {

	/**
	 * The same listener instance is registered by both launch methods and removed in disposePeer,
	 * so the removal matches what was added.
	 */
	private final ActivityResultListener resultListener = new VideoActivityResultListener();
	private final VideoModel model;
	private View peer;
	private ComponentContainer container;
	private ImageButton captureButton = null;
	private ImageButton galleryButton = null;

	public boolean usingPlatformCameraActivity = false;
	/**
	 * Set after a camera launch and cleared one second later by timeoutCameraLaunched. While it is
	 * set, ButtonListener ignores taps, so quick repeated taps cannot start a second launch.
	 */
	boolean cameraLaunchPending = false;

	private final ApplicationWrapper app;

	/**
	 * Shared by every peer: the model whose button was tapped last. VideoActivityResultListener
	 * compares against it so that a peer handles only the results of activities its own tap
	 * started.
	 */
	public static VideoModel currentActiveVideo;
	/**
	 * The output URI handed to the camera as EXTRA_OUTPUT. The gallery result branch declares its
	 * own local of the same name instead.
	 */
	Uri videoUri;

	public VideoPeer(VideoModel videoModel, ApplicationWrapper instance) {
		super(instance);

		this.model = videoModel;
		this.app = instance;
	}

	/**
	 * Covers a camera that did not write to the requested path. If the expected file is missing,
	 * it looks up the external media store, finds the video with the largest DATE_ADDED and copies
	 * that file to folderName/fileName. The Intent argument is not read.
	 */
	private void checkVideoDataExists(String fileName, String folderName,
			Intent data) {
		File videoFile = new File(folderName, fileName);

		if (!videoFile.exists()) {

			String[] projection = new String[] { MediaStore.Video.Media._ID,
					MediaStore.Video.Media.DATA,
					MediaStore.Video.Media.DISPLAY_NAME,
					MediaStore.Video.Media.SIZE,
					MediaStore.Video.Media.DATE_ADDED };

			Cursor mediaCursor = app.getMainActivity().managedQuery(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
					null, null, null);

			mediaCursor.moveToFirst();

			// Two passes over the cursor. The first records the row index with the greatest
			// DATE_ADDED, and the second walks from the first row to that index with moveToNext.
			// For example, dates 100, 300 and 200 give index 1, so one moveToNext follows
			// moveToFirst.
			int latestImageIndex = 0;
			int lastModified = 0;

			try {
				for (int index = 0; index < mediaCursor.getCount(); index++) {
					final String fileDate = mediaCursor.getString(mediaCursor
							.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED));

					if (fileDate != null) {

						// The strict comparison keeps the earliest of equal dates. A non-numeric
						// date throws into the outer catch, and with an empty store getString
						// throws the same way, so no copy is made in either case.
						if (Integer.parseInt(fileDate) > lastModified) {
							latestImageIndex = index;
							lastModified = Integer.parseInt(fileDate);
						}
					}

					mediaCursor.moveToNext();
				}

				mediaCursor.moveToFirst();
				// now move to the newest entry

				for (int index = 0; index < latestImageIndex; index++) {
					mediaCursor.moveToNext();
				}

				final String imagePath = mediaCursor
						.getString(mediaCursor
								.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));

				if (imagePath != null && imagePath.length() > 0) {

					File usedFile = new File(imagePath);

					if (usedFile.exists()) {

						// copy from usedFile to videoFile
						InputStream in = new FileInputStream(usedFile);

						try {
							FileOutputStream out = new FileOutputStream(
									videoFile);

							try {
								// Copies in 1 KB chunks until read returns -1. Each stream is
								// closed in its own finally block, so the input is closed even if
								// opening the output throws.
								byte buffer[] = new byte[1024];

								int count;

								while ((count = in.read(buffer)) > 0) {
									out.write(buffer, 0, count);
								}
							} finally {
								out.close();
							}
						} finally {
							in.close();
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	private void createNoCameraAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(app
				.getMainActivity());
		builder.setMessage(Application.getText("APP_CAMERA_NOT_AVAILABLE"))
				.setCancelable(false)
				.setPositiveButton(Application.getText("COMMON_OK"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Reports whether the model holds media data. As a side effect it refreshes the model's folder
	 * and file name from the stored "folder::file" value. The separator must start at index 2 or
	 * later, so a value such as "a::b", with the separator at index 1, leaves the names unchanged.
	 */
	private boolean dataCaptured() {
		MediaData data = model.getMediaData();

		if (data != null) {
			String imageData = new String(data.getData());

			if (imageData.indexOf("::") > 1) {
				// For "dir/x::v.mp4" the folder becomes "dir/x" and the file "v.mp4". The +2 skips
				// both colons.
				model.videoFolderName = imageData.substring(0,
						imageData.indexOf("::"));
				model.videoFileName = imageData.substring(imageData
						.indexOf("::") + 2);
			}

			File imageFile = new File(model.videoFolderName,
					model.videoFileName);
			long imageSize = imageFile.length();

			return true;
		}

		return false;
	}

	/**
	 * Chooses the target path, stores it in the shared VideoModel statics and starts a content
	 * picker for video. The chosen stream is copied to that path later, by the INTENT_GALLERY
	 * branch of the result listener.
	 */
	private void launchVideoGalleryActivity() {
		MainActivity activity = app.getMainActivity();

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

		// A new target name is made only when the model has no file name yet. Otherwise the
		// model's own name and folder are reused, and the pick overwrites that file.
		if (model.videoFileName == null || model.videoFileName.length() == 0) {

			File path = null;

			// Uses the app's external movies directory when external storage is mounted, and
			// internal app storage otherwise. mkdirs creates the subfolder if it is absent.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				path = new File(app
						.getMainActivity()
						.getApplicationContext()
						.getExternalFilesDir(Environment.DIRECTORY_MOVIES),
						".WmVideo");

			} else {
				path = new File(app.getMainActivity().getApplicationContext()
						.getFilesDir(), ".WmVideo");
			}

			path.mkdirs();

			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

			// The name is the current epoch milliseconds followed by a fixed suffix, so a
			// millisecond value of 123 gives "123wmvideo.mp4". The GMT calendar does not change
			// the millisecond value, which does not depend on time zone.
			VideoModel.currentVideoFilename = cal.getTimeInMillis()
					+ "wmvideo.mp4";
			VideoModel.currentVideoFolder = path.getAbsolutePath();
		} else {
			VideoModel.currentVideoFilename = model.videoFileName;
			VideoModel.currentVideoFolder = model.videoFolderName;
		}

		intent.setType("video/*");
		intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, model.duration);

		// Registers resultListener so that the picker's result, under request code INTENT_GALLERY,
		// can reach VideoActivityResultListener.
		activity.getApplicationWrapper().addActivityResultListener(
				resultListener);
		activity.startActivityForResult(intent, VideoModel.INTENT_GALLERY);
	}

	/**
	 * Starts the platform video camera, writing to a file named in advance, then sets
	 * cameraLaunchPending and schedules its one-second reset. When media data already exists, its
	 * name and folder are reused, so a re-capture writes to the earlier file.
	 */
	private void launchVideoRecordingActivity() {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		MediaData data = model.getMediaData();

		if (data != null) {
			// check existing value
			model.videoFileName = data.getVideoFileName();
			model.videoFolderName = data.getVideoFolderName();
		}

		File path = null;
		if (model.videoFileName == null || model.videoFileName.length() == 0) {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				path = new File(app
						.getMainActivity()
						.getApplicationContext()
						.getExternalFilesDir(Environment.DIRECTORY_MOVIES),
						".WmVideo");
			} else {
				path = new File(app.getMainActivity().getApplicationContext()
						.getFilesDir(), ".WmVideo");
			}

			path.mkdirs();

			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

			VideoModel.currentVideoFilename = cal.getTimeInMillis()
					+ "wmvideo.mp4";
			VideoModel.currentVideoFolder = path.getAbsolutePath();
		} else {

			path = new File(model.videoFolderName);
			VideoModel.currentVideoFilename = model.videoFileName;
			VideoModel.currentVideoFolder = model.videoFolderName;
		}

		// The file name always comes from the shared static, which holds the model's own name when
		// an existing video is reused.
		File file = new File(path, VideoModel.currentVideoFilename + "");

		// newer platforms need a content URI from the FileProvider
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
			videoUri = Uri.fromFile(file);
		} else {
			// The package name is passed as the FileProvider authority. The manifest's provider
			// must use that authority and a path that covers the target folder; otherwise
			// getUriForFile throws, and the caller's catch handles it.
			videoUri = FileProvider.getUriForFile(app.getMainActivity()
					.getApplicationContext(), app.getMainActivity()
					.getPackageName(), file);
			// Grants the receiving camera app read access to the content URI.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
		// In the platform's convention, quality 1 asks for high quality and 0 for low.
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, model.duration);

		app.getMainActivity().getApplicationWrapper()
				.addActivityResultListener(resultListener);
		app.getMainActivity().startActivityForResult(intent, VideoModel.INTENT_CAPTURE);

		// Set after the launch, so taps that arrive during the next second are ignored by
		// ButtonListener.
		cameraLaunchPending = true;

		timeoutCameraLaunched();
	}

	/**
	 * Opens the stored video in an external viewer. Both URI kinds are built: the file URI is used
	 * on API 22 (LOLLIPOP_MR1) and below, and the content URI above that. Any failure, including a
	 * FileProvider path error, is logged and no viewer opens.
	 */
	private void previewVideo() {
		MediaData data = model.getMediaData();

		if (data != null) {
			try {
				Intent iv = new Intent(Intent.ACTION_VIEW);
				iv.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				File file = new File(data.getVideoFolderName(),
						data.getVideoFileName());
				// newer platforms need a content URI from the FileProvider
				Uri fileUri = FileProvider.getUriForFile(app.getMainActivity(),
						app.getMainActivity().getPackageName(), file);
				Uri path = Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 ? Uri.fromFile(file) : fileUri;

				iv.setDataAndType(path, "video/*");

				app.getMainActivity().startActivity(iv);
			} catch (Exception e) {
				Application.log(1000, "Failed to preview video", e);
			}
		}
	}

	/**
	 * Offers View, which previews, or a repeat of the original source. isGalleryVideo chooses the
	 * wording and which launcher runs: true re-opens the picker, false re-opens the camera.
	 * Exceptions while building or showing the dialog are dropped.
	 */
	private void showPreviewRetakeDialog(boolean isGalleryVideo) {
		try {
			AlertDialog.Builder alert = new AlertDialog.Builder(app
					.getMainActivity());

			alert.setTitle("Video");
			alert.setMessage(
					"View video or re-"
							+ ((isGalleryVideo) ? "select" : "capture") + "?")
					.setCancelable(false)
					.setPositiveButton("View",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									previewVideo();
								}
							})
					.setNegativeButton(
							(isGalleryVideo) ? "Re-Select" : "Re-Capture",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();

									if (isGalleryVideo) {
										launchVideoGalleryActivity();
									} else {
										launchVideoRecordingActivity();
									}
								}
							});

			AlertDialog alertMessage = alert.create();
			alertMessage.show();
		} catch (Exception e) {
		}
	}

	private void showProblemAlert(String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setMessage(message);
		alert.setCancelable(false);
		alert.setPositiveButton(Application.getText("COMMON_OK"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		alert.create().show();
	}

	private void showUnsupportedExceptionDialog() {
		new AlertDialog.Builder(this.getActivity())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Not Supported")
				.setMessage("Device Not Supported")
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								VideoPeer.this.getActivity().finish();
							}

						}).create().show();
	}

	private void timeoutCameraLaunched() {
		// Clears cameraLaunchPending after one second on the Timer's background thread. The task
		// cancels its own Timer, so the timer thread ends after this single run.
		final Timer t = new Timer();
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				cameraLaunchPending = false;
				t.cancel();
			}
		};

		t.schedule(task, 1000);
	}

	// check if camera exists and return a instance of it
	public static Camera tryGetCamera() {

		// if API is lower than 9 then can simply get a instance and return it,
		// otherwise need to loop through all devices and get one
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// Opens cameras by index and returns the first one that opens. A camera that is busy
			// or fails throws RuntimeException, and the next index is tried. The caller must
			// release the returned camera, as ButtonListener does right after its null check.
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {

				try {
					final Camera openedCamera = Camera.open(i);
					if (openedCamera != null) {
						return openedCamera;
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		} else {
			try {
				final Camera openedCamera = Camera.open();
				if (openedCamera != null) {
					return openedCamera;
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}

		// Null means no camera could be opened, which includes a device that reports zero cameras.
		return null;
	}

	/**
	 * Builds the views once; while container is set, later calls do nothing, and disposePeer
	 * clears it so the views can be rebuilt. Outside the sent folder both buttons come from the
	 * photo_peer layout. Inside it, one capture button is made in code and no gallery button is
	 * created.
	 */
	@Override
	public void createPeer() {
		if (container == null) {
			container = new ComponentContainer(model.getCaption());

			ButtonListener listener = new ButtonListener();

			if(!MainMenuScreen.inSentFolder()){
				LayoutInflater inflater = LayoutInflater.from(ApplicationWrapper.instance.getMainActivity());

				peer = inflater.inflate(R.layout.photo_peer,
						container.getPeerContainer(), false);
			    captureButton = (ImageButton) peer.findViewById(R.id.button_camera);
			    galleryButton = (ImageButton) peer.findViewById(R.id.button_gallery);

			    captureButton.setOnClickListener(listener);
			    galleryButton.setOnClickListener(listener);
			    
			    galleryButton.setBackgroundColor(getAppWrapper().getApplication().getResources().getColor(R.color.ButtonColor));
			    captureButton.setBackgroundColor(getAppWrapper().getApplication().getResources().getColor(R.color.ButtonColor));
			    ((ImageView) peer.findViewById(R.id.tick)).setVisibility(View.GONE);

			    container.getPeerContainer().addView(peer);
			}else{				
				captureButton = new ImageButton(getActivity());
				captureButton.setOnClickListener(listener);
				container.addPeerView(captureButton);
				
				DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
				
		        // applyDimension turns dp into pixels by screen density, and the int cast
		        // truncates. At density 2.0, 60dp becomes a 120px maximum height and 10dp becomes
		        // 20px of padding.
		        int buttonSizeInPx = (int) TypedValue
		                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, dm);
		        
		        int paddingInPx = (int) TypedValue
		                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);
		        
		        captureButton.setPadding(paddingInPx, paddingInPx, paddingInPx, paddingInPx);		        
		        captureButton.setAdjustViewBounds(true);
		        captureButton.setMaxHeight(buttonSizeInPx);
				
				peer = captureButton;
			}

			// In the sent folder with no media there is nothing to preview, so the controls are
			// disabled.
			if (MainMenuScreen.inSentFolder() && model.getMediaData() == null) {
				peer.setEnabled(false);
				captureButton.setEnabled(false);
				// there is no gallery button in the sent folder
				if (galleryButton != null) {
					galleryButton.setEnabled(false);
				}
			}

			container.setControlDecoration(peer, R.drawable.rounded_button);

			// Replays the model's hidden flag, media data and button text so the new views match
			// the model.
			onHiddenChanged(model.isHidden());
			onMediaDataChanged(model.getMediaData());
			onButtonTextChanged(model.getButtonText());
		}
	}

	/**
	 * Drops the views so createPeer builds them again on its next call, and unregisters the
	 * listener the launch methods added.
	 */
	@Override
	public void disposePeer() {
		container = null;
		peer = null;
		app.getMainActivity().getApplicationWrapper()
				.removeActivityResultListener(resultListener);
	}

	/**
	 * Returns a size label when media exists, taken from the file at the model's folder and name
	 * after the same "folder::file" split as dataCaptured. File.length gives 0 for a missing file.
	 * A 2,560,000-byte file shows 2500, by integer division by 1024.
	 */
	@Override
	public String getButtonText() {
		String buttonText = null;

		MediaData data = model.getMediaData();

		if (data != null) {
			String videoData = new String(data.getData());

			if (videoData.indexOf("::") > 1) {
				model.videoFolderName = videoData.substring(0,
						videoData.indexOf("::"));
				model.videoFileName = videoData.substring(videoData
						.indexOf("::") + 2);
			}

			File videoFile = new File(model.videoFolderName, model.videoFileName);
			long videoSize = videoFile.length();

			buttonText = TextHelper.formatMessage(
					Application.getText("COMMON_VIDEO_LABEL"), videoSize / 1024
							+ "");
		} else {
			buttonText = Application.getText("COMMON_VIDEO_TAKE_VIDEO");
		}

		return buttonText;
	}

	@Override
	public ComponentContainer getContainer() {
		return container;
	}

	/**
	 * Ignores value and swaps the icons according to dataCaptured, which also refreshes the
	 * model's file names. It does nothing until createPeer has set peer.
	 */
	@Override
	public void onButtonTextChanged(String value) {
		if (peer != null) {
			if (dataCaptured()) {

				captureButton.setImageResource(R.drawable.active_video_button_selector);
				if (galleryButton != null) {
					galleryButton.setImageResource(R.drawable.active_gallery_button_selector);
				}

			} else {

				captureButton.setImageResource(R.drawable.video_button_selector);
				if (galleryButton != null) {
					galleryButton.setImageResource(R.drawable.gallery_button_selector);
				}
			}
		}
	}

	@Override
	public void onMediaDataChanged(MediaData data) {
	}

	@Override
	public void onRequiredChanged(boolean value) {
		// The container is absent before createPeer and after disposePeer.
		if (container != null) {
			container.setCaption(model.getCaption());
		}
	}

	public void onUserEditableChanged(boolean value) {
	}

	/**
	 * Routes taps. It hides the keyboard, blocks one manufacturer's devices below Honeycomb, and
	 * records this model as currentActiveVideo. The capture button then checks for a camera and
	 * picks preview, the preview-or-retake dialog, or a fresh recording. The gallery button picks
	 * the dialog or the picker.
	 */
	private class ButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			try {

				InputMethodManager imm = (InputMethodManager) ApplicationWrapper.instance
						.getMainActivity().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				// getCurrentFocus can return null; the call then throws, and the catch simply
				// skips hiding the keyboard.
				imm.hideSoftInputFromWindow(ApplicationWrapper.instance.getMainActivity()
						.getCurrentFocus().getWindowToken(), 0);
			} catch (Exception e) {
				/*
				 * Fail silently since this is just hiding the input method and
				 * is not required
				 */
			}

			// Not supported on pre 3.0 for some devices
			if (Build.MANUFACTURER.toLowerCase().contains("htc")
					&& Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				final AlertDialog alertDialog = new AlertDialog.Builder(
						app.getMainActivity()).create();

				alertDialog.setTitle("Not Supported");
				alertDialog
						.setMessage("Video in this application is not supported on this HTC device");

				alertDialog.setButton(Application.getText("COMMON_OK"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// intentionally blank
							}
						});

				alertDialog.show();
			} else {
				// Set before any launch so the result listener can tell this peer's results from
				// others. It is set even when the tap is then ignored because a launch is pending.
				currentActiveVideo = model;

				try {

					// ignore repeated calls whilst camera is pending
					if (!cameraLaunchPending) {
						if (v == captureButton) {

							// update focus on host peer
							peer.setFocusableInTouchMode(true);
							peer.requestFocus();
							peer.setFocusableInTouchMode(false);

							Camera camera = VideoPeer.tryGetCamera();

							// some devices don't have cameras so check for
							// this before trying to launch
							if (camera != null) {
								// The camera was opened only to check that one exists, and is
								// released at once so the camera app can open it.
								camera.release();

								MediaData mediaData = model.getMediaData();

								// In the sent folder a tap can only preview, and with no data it
								// does nothing; createPeer has already disabled the button in that
								// case.
								if (MainMenuScreen.inSentFolder()) {
									if(mediaData != null){
										previewVideo();
									}
								} else if (mediaData != null) {
									showPreviewRetakeDialog(false);
								} else {
									launchVideoRecordingActivity();
								}
							} else {
								createNoCameraAlert();
							}
						} else if (v == galleryButton) {
							if (model.getMediaData() != null) {
								showPreviewRetakeDialog(true);
							} else {

								launchVideoGalleryActivity();
							}
						}
					} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

						// clear flag if TimeoutCameraLaunched callback hasn't
						// worked
						cameraLaunchPending = false;
					}
				} catch (Exception e) {
					// Catches launch failures, such as no activity to handle the intent or a
					// FileProvider error, then logs them and shows them to the user.
					Application.log(1000, "Failed to launch video activity", e);

					app.getDisplayManager().showError(e);
				}
			}
		}
	}

	/**
	 * Handles the results of both launch kinds, reading the target name and folder from the
	 * VideoModel statics written when the activity was launched.
	 */
	class VideoActivityResultListener implements ActivityResultListener {

		@Override
		public void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			// A different model means the result belongs to another video field. On cancellation
			// the model is left alone, so a video captured earlier stays recorded.
			if ((currentActiveVideo != model) || (resultCode == Activity.RESULT_CANCELED)) {
				// ignore the result
				return;
			}

			MainActivity activity = app.getMainActivity();

			// Request codes must match the launches: INTENT_CAPTURE comes from
			// launchVideoRecordingActivity and INTENT_GALLERY from launchVideoGalleryActivity.
			if (requestCode == VideoModel.INTENT_CAPTURE) {

				// Any camera result other than cancel is accepted. If the camera wrote somewhere
				// else, the media-store fallback copies the newest video to the target, and then
				// the model records the name and folder.
				checkVideoDataExists(VideoModel.currentVideoFilename,
						VideoModel.currentVideoFolder, data);
				
				model.setVideoData(VideoModel.currentVideoFilename,
						VideoModel.currentVideoFolder);
				
				try{
					
					// Broadcasts ACTION_MEDIA_MOUNTED for external storage to prompt a media
					// rescan. Any exception from the broadcast is dropped.
					getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
					
		        } catch(Exception e){
		        	
		        }

			} else if (requestCode == VideoModel.INTENT_GALLERY) {

				// Unlike the camera branch, the gallery branch copies only on RESULT_OK.
				if (resultCode != Activity.RESULT_OK) {
					return;
				}

				// This local hides the field of the same name: it holds the picked content URI,
				// which is opened through the ContentResolver.
				Uri videoUri = data.getData();

				File videoFile = new File(VideoModel.currentVideoFolder,
						VideoModel.currentVideoFilename);

				ContentResolver contentResolver = activity
						.getContentResolver();

				InputStream input = null;
				OutputStream output = null;

				try {
					input = contentResolver.openInputStream(videoUri);
					output = new FileOutputStream(videoFile);

					// Copies in 1 KB chunks. A failure is logged and shown to the user, and each
					// stream is closed in its own try, so a failing close does not skip the other
					// one.
					byte[] buffer = new byte[1024];
					int size;

					while ((size = input.read(buffer)) > 0) {
						output.write(buffer, 0, size);
					}

					output.flush();
				} catch (Exception e) {
					Application.log(1000, "Failed to copy gallery video file", e);

					app.getDisplayManager().showError(e);
				} finally {
					try {
						if (input != null) {
							input.close();
						}
					} catch (Exception iex) {
						Application.log(1000, "Failed to close input stream", iex);
					}

					try {
						if (output != null) {
							output.close();
						}
					} catch (Exception ioex) {
						Application.log(1000, "Failed to close output stream", ioex);
					}
				}

				model.setVideoData(VideoModel.currentVideoFilename,
						VideoModel.currentVideoFolder);
			}
		}
	}
}
