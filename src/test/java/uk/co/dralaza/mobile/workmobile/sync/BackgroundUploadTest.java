/*
 * Gives alice background upload by editing a copy of the server data, then starts a StandInServer
 * on that copy before the app logs on. A record is saved while the network is off. The test then
 * idles on the wall clock past the first expected attempt and checks that nothing reached the
 * server and no dialog is open. With the network back on, it idles until the server's records
 * folder fills, and allows at most 90 seconds for that.
 */
package uk.co.dralaza.mobile.workmobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.StandInServer;
import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;

/**
 * Background upload, switched on by the logon reply (every minute here): while the device has no
 * network it skips without a word; once there is one, the outbox is sent without the user syncing.
 */
@RunWith(AppTestRunner.class)
public class BackgroundUploadTest {

	@Test
	public void backgroundUploadSends() throws Exception {
		// Edits go to a temporary copy made by copy, so the default data directory stays as it
		// was.
		File data = copy(StandInServer.defaultDataDir());
		Document users = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(data, "users.xml"));
		NodeList all = users.getElementsByTagName("User");
		// Only the User element whose UserName is alice gets the two attributes; every other user
		// keeps its own.
		for (int i = 0; i < all.getLength(); i++) {
			Element user = (Element) all.item(i);
			if (user.getAttribute("UserName").equals("alice")) {
				user.setAttribute("BackgroundUploadEnabled", "true");
				user.setAttribute("BackgroundUploadInterval", "1");
			}
		}
		// The edited document overwrites the copy's users.xml before StandInServer.start is given
		// the copy.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(users), new StreamResult(new File(data, "users.xml")));
		// A fresh output directory named by nanoTime keeps records from other runs out of the
		// records-folder checks below.
		TestApp.server = StandInServer.start(StandInServer.DEFAULT_PORT, data, new File("target/server-data/" + System.nanoTime()));
		TestApp.start();
		TestApp.logOn("alice", "alice123");
		// Estimated from the wall clock at logon: 60000 ms, one interval of 1 minute, after now.
		long firstAttempt = System.currentTimeMillis() + 60000;

		TestApp.network(false);
		TestApp.tap("Forms");
		TestApp.waitFor("Equipment check");
		TestApp.tap("Equipment check");
		TestApp.waitForState(8);
		TestApp.waitFor("Serial number");
		TestApp.type(1, "SN-7");
		TestApp.command("Save");
		TestApp.waitForState(7);
		TestApp.waitFor("Media capture");
		TestApp.command("Back");
		TestApp.waitForState(4);
		TestApp.waitFor("Outbox (1)");

		// the first attempt finds no network: nothing sent, nothing asked
		while (System.currentTimeMillis() < firstAttempt + 15000) {
			TestApp.idle();
		}
		assertEquals(0, new File(TestApp.server.getOutputDir(), "records").list().length);
		// Passes if no dialog was ever shown or if the latest one is no longer showing.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		TestApp.waitFor("Outbox (1)");

		// the next one, with a network, sends the record
		TestApp.network(true);
		// The 90-second deadline leaves room for more than one 60-second interval after the
		// network returns.
		long end = System.currentTimeMillis() + 90000;
		while (new File(TestApp.server.getOutputDir(), "records").list().length == 0) {
			assertTrue("nothing sent in the background", System.currentTimeMillis() < end);
			TestApp.idle();
		}
		TestApp.waitFor("Outbox (0)");
		TestApp.waitFor("Sent (1)");
	}

	/**
	 * Files.walk visits a directory before its contents, so createDirectories runs before any file
	 * inside it is copied. The root maps to an empty relative path, which resolves to the new
	 * temporary directory itself.
	 */
	private static File copy(File from) throws Exception {
		Path to = Files.createTempDirectory("server-data");
		try (Stream<Path> paths = Files.walk(from.toPath())) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.toPath().relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target);
				}
			}
		}
		return to.toFile();
	}
}
