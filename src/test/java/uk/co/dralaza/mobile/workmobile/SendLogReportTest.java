package uk.co.dralaza.mobile.workmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;

/**
 * Send log report (support screen): an e-mail to the log address with the app's log files and a
 * log dump attached through the FileProvider, offered to the mail apps in a chooser.
 */
@RunWith(AppTestRunner.class)
public class SendLogReportTest {

	@Test
	public void mailsTheLogs() throws Exception {
		TestApp.start();
		TestApp.command("Support");
		TestApp.waitForState(16);
		TestApp.command("Send log report");
		TestApp.waitForToast("Send email");

		Intent chooser = shadowOf(TestApp.activity.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals(Arrays.asList("logs@example.com"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals("WorkMobile error report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.startsWith("Gateway: http://localhost:8080/wsgateway/gateway.asmx\nPlatform: android"));

		// the mail app reads the attachments through the content URIs it was given
		ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		String attached = "";
		for (Uri file : files) {
			assertEquals("content", file.getScheme());
			assertEquals("uk.co.dralaza.mobile.workmobile.android", file.getAuthority());
			// left open: closing Robolectric's ParcelFileDescriptor needs java.io opened to it
			InputStream in = TestApp.activity.get().getContentResolver().openInputStream(file);
			attached += file.getLastPathSegment() + ":" + new String(in.readAllBytes(), StandardCharsets.UTF_8) + "\n";
		}
		assertTrue(files.toString(), files.size() >= 2);
		assertTrue(attached, attached.contains("logdump.txt:"));
		assertTrue(attached, attached.contains("BuildNextScreen start"));
	}
}
