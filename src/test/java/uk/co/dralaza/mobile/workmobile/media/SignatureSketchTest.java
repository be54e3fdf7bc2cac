/*
 * Draws a signature and a sketch over a field's image, saves the record and checks the colours of
 * the stored pixels. Each drawing pad is a NewPhotoAnnotateActivity built from the intent that the
 * field's button starts, and the test hands its result to the main activity with receiveResult.
 * Helpers decode a stored image by media id (image), count pixels near a colour (count), find the
 * drawing view (panel) and drag across it (stroke). Native graphics mode gives the bitmaps real
 * pixels to count.
 */
package uk.co.dralaza.mobile.workmobile.media;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.android.NewPhotoAnnotateActivity;
import uk.co.dralaza.mobile.workmobile.android.R;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureSketchTest {

	@Test
	public void signAndSketch() throws Exception {
		TestApp.start();
		TestApp.logOn("alice", "alice123");
		TestApp.tap("Forms");
		TestApp.waitFor("Equipment check");
		TestApp.tap("Equipment check");
		TestApp.waitForState(8);
		TestApp.waitFor("Damage sketch");
		ShadowActivity main = shadowOf(TestApp.activity.get());

		// a signature: drawn, kept at once, shown on the field's button
		ImageButton signature = TestApp.find(TestApp.field("Signature"), ImageButton.class);
		signature.performClick();
		ShadowActivity.IntentForResult started = main.getNextStartedActivityForResult();
		NewPhotoAnnotateActivity pad = Robolectric.buildActivity(NewPhotoAnnotateActivity.class, started.intent).setup().get();
		// A single stroke from (30,80) to (250,120), in the pad's own ink since no pen or colour
		// is chosen.
		stroke(panel(pad), 30, 80, 250, 120);
		// No confirmation is answered for the signature, unlike the sketch below, which asks
		// whether to keep the changes.
		pad.findViewById(R.id.new_button_ok).performClick();
		TestApp.idle();
		main.receiveResult(started.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
		TestApp.idle();
		// Once the result is delivered, the field's button shows the signature as its bitmap.
		assertNotNull(((BitmapDrawable) signature.getDrawable()).getBitmap());

		// a sketch over the field's image (the site plan): a blue line
		TestApp.find(TestApp.field("Damage sketch"), ImageButton.class).performClick();
		started = main.getNextStartedActivityForResult();
		pad = Robolectric.buildActivity(NewPhotoAnnotateActivity.class, started.intent).setup().get();
		pad.findViewById(R.id.new_button_pen).performClick();
		pad.findViewById(R.id.new_blue_col).performClick();
		pad.findViewById(R.id.new_button_shape).performClick();
		pad.findViewById(R.id.new_shape_line).performClick();
		stroke(panel(pad), 40, 40, 200, 200);
		pad.findViewById(R.id.new_button_ok).performClick();
		TestApp.answer("Keep the changes to this picture?", "Yes");
		main.receiveResult(started.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
		TestApp.idle();

		TestApp.command("Save");
		TestApp.waitForState(7);
		// the record keeps both drawings: black ink on white, and the plan (orange roofs) with the line
		Bitmap signed = image(TestApp.savedRecord(101).getComponentValuesLookup().get("1204"));
		assertTrue(count(signed, Color.BLACK) > 100);
		// With more than half the pixels near white, the ink lies on a white background.
		assertTrue(count(signed, Color.WHITE) > signed.getWidth() * signed.getHeight() / 2);
		Bitmap sketch = image(TestApp.savedRecord(101).getComponentValuesLookup().get("1205"));
		assertTrue(count(sketch, Color.BLUE) > 100);
		// Counting the plan's roof colour shows that the sketch kept the field's image under the
		// blue line.
		assertTrue(count(sketch, 0xffdc783c) > 100);
	}

	private static Bitmap image(Object muid) throws Exception {
		// The lookup yields an Object, which is cast to the String media id the media manager
		// expects.
		byte[] image = WorkMobile.getApplication().getMediaManager().getData((String) muid).getData();
		return BitmapFactory.decodeByteArray(image, 0, image.length);
	}

	/**
	 * A pixel counts when each of its channels is within 59 of the target's; for blue (0,0,255),
	 * the pixel (40,30,220) counts but (70,0,255) does not.
	 */
	private static int count(Bitmap bitmap, int colour) {
		int n = 0;
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				int c = bitmap.getPixel(x, y);
				if (Math.abs(Color.red(c) - Color.red(colour)) < 60 && Math.abs(Color.green(c) - Color.green(colour)) < 60
						&& Math.abs(Color.blue(c) - Color.blue(colour)) < 60) {
					n++;
				}
			}
		}
		return n;
	}

	private static View panel(NewPhotoAnnotateActivity pad) {
		// The drawing view is the first child of the panel layout.
		return ((ViewGroup) pad.findViewById(R.id.newpanelLayout)).getChildAt(0);
	}

	/**
	 * Sends a down, four moves at quarter points and an up; from (40,40) to (200,200) the moves
	 * pass (80,80), (120,120), (160,160) and (200,200).
	 */
	private static void stroke(View panel, int x0, int y0, int x1, int y1) {
		long t = SystemClock.uptimeMillis();
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 4; i++) {
			panel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
		}
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y1, 0));
	}
}
