/*
 * Logs on as alice, fills an Equipment check with a serial and a picture from the gallery, and
 * saves it to the outbox. The gallery and the preview screen are played through Robolectric: the
 * picture's URI is bound to generated JPEG bytes, and each started activity gets its result by
 * hand. A sync with no network is quit, and the test checks that nothing was sent. A second sync
 * sends the record. The server's copy must carry form 101, the serial in field 1213, and in field
 * 1203 the name of a media file that decodes as an image.
 */
package uk.co.dralaza.mobile.workmobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.w3c.dom.Element;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;
import uk.co.dralaza.mobile.workmobile.android.R;

/**
 * Send: a record with a photo waits in the outbox while the device has no network (the user quits
 * the upload), then a sync sends the photo and the record, and the record moves to Sent.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest {

	@Test
	public void outboxRecordAndPhotoReachTheServer() throws Exception {
		TestApp.start();
		TestApp.logOn("alice", "alice123");
		TestApp.tap("Forms");
		TestApp.waitFor("Equipment check");
		TestApp.tap("Equipment check");
		TestApp.waitForState(8);
		TestApp.waitFor("Serial number");
		TestApp.type(1, "SN-42");

		// a picture picked from the gallery; the field then offers it for annotation, which the user leaves
		ShadowActivity main = shadowOf(TestApp.activity.get());
		Uri picture = Uri.parse("content://media/external/images/media/7");
		// Registering the stream on the shadow content resolver means that when the app opens this
		// URI, it reads the bytes from jpeg().
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(jpeg()));
		field("Photo").findViewById(R.id.button_gallery).performClick();
		// The click only queues the intent; it is taken from the shadow activity's
		// started-activity queue to check its action.
		ShadowActivity.IntentForResult gallery = main.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		// Answers as the gallery would, with the picture's URI as the intent's data.
		main.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picture));
		// Idling runs the main-thread work for the result, so the preview activity is queued
		// before it is read.
		TestApp.idle();
		ShadowActivity.IntentForResult preview = main.getNextStartedActivityForResult();
		// The later media check shows that the picture stays in the field after this cancel.
		main.receiveResult(preview.intent, Activity.RESULT_CANCELED, null);
		TestApp.idle();

		TestApp.command("Save");
		TestApp.waitForState(7);
		TestApp.waitFor("Media capture");
		TestApp.command("Back");
		TestApp.waitForState(4);
		TestApp.waitFor("Outbox (1)");

		// no network: the user is asked, and quits the upload; nothing is sent
		TestApp.network(false);
		TestApp.tap("Synchronise");
		TestApp.answer("You appear to have no network connection", "quit upload");
		TestApp.waitForState(4);
		TestApp.waitFor("Outbox (1)");
		assertEquals(0, TestApp.receivedRecords().size());

		TestApp.network(true);
		TestApp.tap("Synchronise");
		TestApp.waitForToast("Synchronised.");
		TestApp.waitFor("Outbox (0)");
		TestApp.waitFor("Sent (1)");
		List<Element> records = TestApp.receivedRecords();
		assertEquals(1, records.size());
		Element record = records.get(0);
		assertEquals("101", record.getAttribute("UserFormId"));
		assertEquals("SN-42", TestApp.fieldValue(record, "1213"));
		String photo = TestApp.fieldValue(record, "1203");
		// The value of field 1203 is the file name under the server output's media folder.
		File media = new File(TestApp.server.getOutputDir(), "media/" + photo);
		assertTrue(photo + " not received", media.isFile());
		// ImageIO.read returns null when no reader recognises the bytes, so assertNotNull checks
		// that the file decodes.
		BufferedImage image = ImageIO.read(media);
		assertNotNull("the photo received is no image", image);
	}

	/** A picture as a gallery holds it: a JPEG, blue on white. */
	private static byte[] jpeg() throws Exception {
		BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, 640, 480);
		g.setColor(java.awt.Color.BLUE);
		// The rectangle is centred: 160 = (640 - 320) / 2 and 120 = (480 - 240) / 2.
		g.fillRect(160, 120, 320, 240);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpeg", out);
		return out.toByteArray();
	}

	/**
	 * Matches the caption by prefix, then searches the caption's parent for the peer container. It
	 * throws with the screen text when no caption matches.
	 */
	private static ViewGroup field(String caption) {
		for (TextView view : TestApp.views(TextView.class)) {
			if (view.getId() == R.id.form_item_caption && view.getText().toString().startsWith(caption)) {
				return (ViewGroup) ((View) view.getParent()).findViewById(R.id.form_item_peer_container);
			}
		}
		throw new AssertionError("no field " + caption + " in " + TestApp.screen());
	}
}
