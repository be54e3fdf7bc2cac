package uk.co.dralaza.mobile.workmobile.sync;

import static org.junit.Assert.assertFalse;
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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.StandInServer;
import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;

/**
 * Synchronise from the main menu against a server whose forms change between syncs: a form
 * withdrawn (with the drafts made with it), a form changed, a form added. The server announces a
 * newer build at logon, and at the end the session expires.
 */
@RunWith(AppTestRunner.class)
public class SyncTest {

	@Test
	public void syncAddsChangesAndRemovesForms() throws Exception {
		File data = copy(StandInServer.defaultDataDir());
		Document users = read(new File(data, "users.xml"));
		users.getDocumentElement().setAttribute("BuildVersion", "9.0.99999");
		write(users, new File(data, "users.xml"));
		TestApp.server = StandInServer.start(StandInServer.DEFAULT_PORT, data, new File("target/server-data/" + System.nanoTime()));
		TestApp.start();
		TestApp.type(0, "alice");
		TestApp.type(1, "alice123");
		TestApp.command("Log on");

		// a newer build on the server, and the app not installed from a store: the notice first
		TestApp.waitForState(15);
		TestApp.waitFor("A new version of");
		TestApp.command("OK");
		TestApp.waitForState(4);
		TestApp.waitFor("Forms (5)");

		// a draft of the form the server is about to withdraw
		TestApp.tap("Forms");
		TestApp.waitFor("Equipment check");
		TestApp.tap("Equipment check");
		TestApp.waitForState(8);
		TestApp.waitFor("Serial number");
		TestApp.type(1, "SN-1");
		TestApp.command("Save as draft");
		TestApp.waitForState(7);
		TestApp.waitFor("Media capture");
		TestApp.command("Back");
		TestApp.waitForState(4);
		TestApp.waitFor("Drafts (1)");

		// on the server: form 101 withdrawn from the group, form 103 renamed in a new revision, form 106 added
		Document forms = read(new File(data, "forms.xml"));
		Element changed = form(forms, "103");
		changed.setAttribute("Name", "Recorded visit");
		changed.setAttribute("CurrentRevision", String.valueOf(Integer.parseInt(changed.getAttribute("CurrentRevision")) + 1));
		Element added = (Element) forms.getDocumentElement().appendChild(forms.importNode(form(forms, "103"), true));
		added.setAttribute("UserFormId", "106");
		added.setAttribute("Name", "Vehicle check");
		NodeList fields = added.getElementsByTagName("UserFormField");
		for (int i = 0; i < fields.getLength(); i++) {
			Element field = (Element) fields.item(i);
			field.setAttribute("UserFormFieldId", "17" + i);
		}
		write(forms, new File(data, "forms.xml"));
		users = read(new File(data, "users.xml"));
		NodeList groups = users.getElementsByTagName("Group");
		for (int i = 0; i < groups.getLength(); i++) {
			Element group = (Element) groups.item(i);
			if (group.getAttribute("UserGroupId").equals("1")) {
				group.setAttribute("Forms", group.getAttribute("Forms").replace("101", "106"));
				group.setAttribute("Visible", group.getAttribute("Visible").replace("101", "106"));
			}
		}
		write(users, new File(data, "users.xml"));
		TestApp.server.reload();

		TestApp.tap("Synchronise");
		TestApp.waitForToast("Synchronised.");
		TestApp.waitForState(4);
		TestApp.waitFor("Drafts (0)");
		TestApp.tap("Forms");
		TestApp.waitFor("Vehicle check");
		String list = TestApp.screen();
		assertTrue(list, list.contains("Recorded visit"));
		assertFalse(list, list.contains("Equipment check"));
		assertFalse(list, list.contains("Background recording"));
		TestApp.command("Back");
		TestApp.waitForState(4);

		// the session expires on the server: the next sync ends with the message to log on again
		TestApp.server.expireTokens();
		TestApp.tap("Synchronise");
		TestApp.answer("Your session is no longer valid. Please log on again.", "OK");
		TestApp.waitFor("Forms (5)");
	}

	private static Element form(Document forms, String id) {
		NodeList all = forms.getElementsByTagName("UserForm");
		for (int i = 0; i < all.getLength(); i++) {
			if (((Element) all.item(i)).getAttribute("UserFormId").equals(id)) {
				return (Element) all.item(i);
			}
		}
		throw new AssertionError("no form " + id);
	}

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

	private static Document read(File file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}

	private static void write(Document doc, File file) throws Exception {
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
	}
}
