/*
 * Takes a photo with the in-app camera, replaces it with a larger gallery pick, annotates it,
 * saves it and uploads it. The test runs under Robolectric with native graphics, so bitmaps have
 * real pixels. PictureCamera replaces the camera shadow: takePicture answers with a JPEG built by
 * jpeg at the configured picture size, and getParameters lists preview sizes so the app's choice
 * of preview can be checked. The test builds each activity from the intent the app starts and
 * delivers results back by hand, innermost first. stroke simulates a finger drag, and hasRed scans
 * the stored bitmap for the red ink.
 */
package uk.co.dralaza.mobile.workmobile.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.exifinterface.media.ExifInterface;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.android.NewPhotoAnnotateActivity;
import uk.co.dralaza.mobile.workmobile.android.R;
import uk.co.dralaza.mobile.workmobile.android.camera.CameraActivity;
import uk.co.dralaza.mobile.workmobile.ui.android.components.PinchZoomImageView;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoTest.PictureCamera.class)
public class PhotoTest {

	/** The device's camera: its picture is a JPEG, of the size the app asked for, with EXIF data. */
	@Implements(Camera.class)
	public static class PictureCamera extends ShadowCamera {
		/**
		 * Robolectric injects the Camera instance this shadow belongs to, so takePicture can read
		 * that camera's own parameters.
		 */
		@RealObject
		private Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// The JPEG takes whatever picture size the app set, so the app gets back the size it
			// asked for.
			Camera.Size size = camera.getParameters().getPictureSize();
			jpeg.onPictureTaken(jpeg(size.width, size.height), camera);
		}

		/** Its preview sizes: two of the photo's 4:3 shape and a larger 16:9 one. */
		@Implementation
		@Override
		protected Camera.Parameters getParameters() {
			// "preview-size-values" is the parameter key from which the platform reads the
			// supported preview sizes.
			Camera.Parameters parameters = super.getParameters();
			parameters.set("preview-size-values", "320x240,640x480,1280x720");
			return parameters;
		}
	}

	@Test
	public void takePickAndAnnotatePhoto() throws Exception {
		// Registers camera 0 so that the app finds a camera to open.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		TestApp.start();
		TestApp.logOn("alice", "alice123");
		TestApp.tap("Forms");
		TestApp.waitFor("Equipment check");
		TestApp.tap("Equipment check");
		TestApp.waitForState(8);
		TestApp.waitFor("Photo");
		ShadowActivity main = shadowOf(TestApp.activity.get());

		// the in-app camera: shutter, preview, tick; the photo shows as a thumbnail
		TestApp.field("Photo").findViewById(R.id.button_camera).performClick();
		ShadowActivity.IntentForResult started = main.getNextStartedActivityForResult();
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
		camera.findViewById(R.id.button_camera).performClick();
		// The activity's private "camera" field is read by reflection to reach the opened Camera
		// and its shadow.
		Camera device = ReflectionHelpers.getField(camera, "camera");
		// the preview has the photo's shape, not the largest size
		assertEquals(640, device.getParameters().getPreviewSize().width);
		// The shadow never focuses by itself, so the test fires the auto-focus callback with
		// success, as a device reports after the shutter tap.
		shadowOf(device).invokeAutoFocusCallback(true, device);
		TestApp.idle();
		camera.findViewById(R.id.tick).performClick();
		main.receiveResult(started.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		TestApp.idle();
		PinchZoomImageView thumbnail = TestApp.find(TestApp.field("Photo"), PinchZoomImageView.class);
		assertNotNull(((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
		assertEquals(View.VISIBLE, TestApp.field("Photo").findViewById(R.id.tick).getVisibility());

		// a larger photo from the gallery replaces it, resized with its EXIF data, and opens in the preview
		TestApp.field("Photo").findViewById(R.id.button_gallery).performClick();
		// Replacing a photo asks for confirmation first, and Yes lets the gallery pick go ahead.
		TestApp.answer("This replaces the current photo", "Yes");
		started = main.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
		File picked = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "picked.jpg");
		Files.write(picked.toPath(), jpeg(2000, 1500));
		// The pick comes back as a file URI to a 2000x1500 JPEG in the app's external files
		// folder.
		main.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		TestApp.idle();
		// After the pick, the app starts the camera activity again as a preview, naming the file
		// it holds in EXTRA_FILENAME.
		started = main.getNextStartedActivityForResult();
		byte[] held = Files.readAllBytes(new File(started.intent.getStringExtra(CameraActivity.EXTRA_FILENAME)).toPath());
		Bitmap resized = BitmapFactory.decodeByteArray(held, 0, held.length);
		// Scaling to 1280 wide keeps the 4:3 shape: 1500 * 1280 / 2000 = 960.
		assertEquals(1280, resized.getWidth());
		assertEquals(960, resized.getHeight());
		// The EXIF model survives the resize, so the EXIF data has been carried over to the
		// resized file.
		assertEquals("Test camera", new ExifInterface(new ByteArrayInputStream(held)).getAttribute(ExifInterface.TAG_MODEL));

		// annotated in the preview: a red curve, and a rectangle undone
		ActivityController<CameraActivity> preview = Robolectric.buildActivity(CameraActivity.class, started.intent).setup();
		camera = preview.get();
		camera.findViewById(R.id.button_annotate).performClick();
		TestApp.idle();
		ShadowActivity.IntentForResult annotating = shadowOf(camera).getNextStartedActivityForResult();
		// covered by the annotator, the camera waits for its result
		preview.pause().stop();
		assertFalse(camera.isFinishing());
		NewPhotoAnnotateActivity annotate = Robolectric.buildActivity(NewPhotoAnnotateActivity.class, annotating.intent).setup().get();
		NewPhotoAnnotateActivity.NewGraffitiPanel panel = (NewPhotoAnnotateActivity.NewGraffitiPanel) ((ViewGroup) annotate.findViewById(R.id.newpanelLayout)).getChildAt(0);
		annotate.findViewById(R.id.new_button_pen).performClick();
		annotate.findViewById(R.id.new_red_col).performClick();
		// A pen stroke from (40,60) to (200,160); drawn is the model's item count after it and
		// serves as the baseline for the rectangle and undo checks.
		stroke(panel, 40, 60, 200, 160);
		int drawn = panel.getModel().getInfo().size();
		annotate.findViewById(R.id.new_button_shape).performClick();
		annotate.findViewById(R.id.new_shape_rect).performClick();
		// A press and release at the same point is enough for the rectangle tool to add one item,
		// which undo then removes.
		stroke(panel, 160, 100, 160, 100);
		assertEquals(drawn + 1, panel.getModel().getInfo().size());
		annotate.findViewById(R.id.new_button_undo).performClick();
		assertEquals(drawn, panel.getModel().getInfo().size());
		// text typed and then cancelled is not placed on the photo
		annotate.findViewById(R.id.new_button_shape).performClick();
		annotate.findViewById(R.id.new_text).performClick();
		// The text tool opens an alert dialog, whose typed text is then cancelled.
		AlertDialog textDialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) textDialog.findViewById(R.id.edit1)).setText("abc");
		textDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestApp.idle();
		// A tap after the cancel would place any pending text; the count staying at drawn shows
		// that nothing was added.
		stroke(panel, 120, 80, 120, 80);
		assertEquals(drawn, panel.getModel().getInfo().size());
		annotate.findViewById(R.id.new_button_ok).performClick();
		TestApp.answer("Keep the changes to this picture?", "Yes");
		// Results go back in the order the activities were nested: annotator into camera, then
		// camera into main.
		shadowOf(camera).receiveResult(annotating.intent, shadowOf(annotate).getResultCode(), shadowOf(annotate).getResultIntent());
		main.receiveResult(started.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		TestApp.idle();

		// the record keeps the annotated photo, with the EXIF data of the photo taken
		TestApp.command("Save");
		TestApp.waitForState(7);
		// The saved record's component "1203" holds the photo's media id, which is also the name
		// of the upload checked below.
		String muid = (String) TestApp.savedRecord(101).getComponentValuesLookup().get("1203");
		byte[] photo = WorkMobile.getApplication().getMediaManager().getData(muid).getData();
		// The source image is only white and blue, so any red pixel shows the annotation is part
		// of the stored photo.
		assertTrue(hasRed(BitmapFactory.decodeByteArray(photo, 0, photo.length)));
		assertEquals("Test camera", new ExifInterface(new ByteArrayInputStream(photo)).getAttribute(ExifInterface.TAG_MODEL));

		// and it goes to the server with the record
		TestApp.waitFor("<Back>");
		TestApp.command("Back");
		TestApp.waitForState(4);
		TestApp.tap("Synchronise");
		File uploaded = new File(TestApp.server.getOutputDir(), "media/" + muid);
		// Polls for up to 30 seconds of real time, idling the app on each turn, until the upload
		// appears under media/<muid> in the server's output folder.
		long end = System.currentTimeMillis() + 30000;
		while (!uploaded.isFile() && System.currentTimeMillis() < end) {
			TestApp.idle();
		}
		assertTrue(uploaded + " not received", uploaded.isFile());
		// ImageIO.read returns null for bytes it cannot decode, so a non-null result shows a
		// readable image arrived.
		assertNotNull(ImageIO.read(uploaded));
	}

	/**
	 * Returns at the first pixel whose red is above 200 and whose green and blue are below 80; the
	 * margins allow for colour shifts from JPEG compression.
	 */
	private static boolean hasRed(Bitmap bitmap) {
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				int c = bitmap.getPixel(x, y);
				if (Color.red(c) > 200 && Color.green(c) < 80 && Color.blue(c) < 80) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sends a down, four moves at quarter points and an up, all sharing one down time, 10 ms
	 * apart; from (40,60) to (200,160) the move for i = 2 is at (120,110).
	 */
	private static void stroke(View panel, int x0, int y0, int x1, int y1) {
		long t = SystemClock.uptimeMillis();
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 4; i++) {
			panel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
		}
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	/** A white scene with a blue box, as a JPEG whose EXIF data names the camera. */
	private static byte[] jpeg(int width, int height) {
		// The blue box fills the central half; at 2000x1500 it starts at (500,375) and is
		// 1000x750.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.setColor(java.awt.Color.BLUE);
		g.fillRect(width / 4, height / 4, width / 2, height / 2);
		g.dispose();
		try {
			// The image goes through a temporary file because ExifInterface saves attributes to a
			// file path; the bytes are read back after saving.
			File file = File.createTempFile("picture", ".jpg");
			ImageIO.write(image, "jpeg", file);
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			exif.setAttribute(ExifInterface.TAG_MODEL, "Test camera");
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
			exif.saveAttributes();
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			// The IOException is wrapped as unchecked because takePicture, which calls jpeg,
			// declares no checked exceptions.
			throw new IllegalStateException(e);
		}
	}
}
