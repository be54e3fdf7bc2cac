/*
 * Stand-in for the app's server, written for the app's tests and for local runs; not the real
 * service. This file: the server's data (read from the data folder at start) and what devices sent
 * (kept in the output folder), with the small XML helpers the server uses.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** The data of the stand-in server and the records it received. */
final class Data {

	static final int JOB_COMPLETED = 4;
	static final int JOB_REJECTED = 5;

	final File dataDir;
	final File outDir;
	final Element usersRoot;
	final Map<String, Element> users = new HashMap<>();          // lower-case UserName -> User
	final Map<String, Element> groups = new HashMap<>();         // UserGroupId -> Group
	final Map<Integer, Element> forms = new LinkedHashMap<>();   // UserFormId -> UserForm
	final Map<String, Element> jobTypes = new HashMap<>();       // JobTypeId -> JobType
	final Map<Integer, Element> jobs = new LinkedHashMap<>();    // JobId -> Job
	final Map<String, Element> media = new HashMap<>();          // Id (muid) -> Item
	final Element libraries;
	/** Last job status a device reported, by job id. */
	final Map<Integer, Integer> jobStatus = new HashMap<>();
	/** Time of receipt of each record sent, by DocumentId. */
	final Map<String, String> received = new HashMap<>();
	private int uploadCount;
	private int mediaCount;

	Data(File dataDir, File outDir) throws IOException {
		this.dataDir = dataDir;
		this.outDir = outDir;
		usersRoot = parse(new File(dataDir, "users.xml"));
		for (Element g : children(usersRoot, "Group")) {
			groups.put(g.getAttribute("UserGroupId"), g);
		}
		for (Element u : children(usersRoot, "User")) {
			users.put(u.getAttribute("UserName").toLowerCase(), u);
		}
		for (Element f : children(parse(new File(dataDir, "forms.xml")), "UserForm")) {
			forms.put(Integer.valueOf(f.getAttribute("UserFormId")), f);
		}
		Element jobsRoot = parse(new File(dataDir, "jobs.xml"));
		for (Element t : children(jobsRoot, "JobType")) {
			jobTypes.put(t.getAttribute("JobTypeId"), t);
		}
		for (Element j : children(jobsRoot, "Job")) {
			jobs.put(Integer.valueOf(j.getAttribute("JobId")), j);
		}
		for (Element m : children(parse(new File(dataDir, "media.xml")), "Item")) {
			media.put(m.getAttribute("Id"), m);
		}
		libraries = parse(new File(dataDir, "library.xml"));
		new File(outDir, "records").mkdirs();
		new File(outDir, "media").mkdirs();
		reloadReceived();
	}

	/** Takes back, from the records of an earlier run in the same output folder, what they changed. */
	private void reloadReceived() throws IOException {
		File[] files = new File(outDir, "records").listFiles((d, n) -> n.startsWith("upload-") && n.endsWith(".xml"));
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File f : files) {
			Element upload = parse(f);
			uploadCount = Math.max(uploadCount, intAttr(upload, "Id"));
			noteActions(upload, upload.getAttribute("Received"));
		}
		String[] stored = new File(outDir, "media").list();
		mediaCount = stored == null ? 0 : stored.length;
	}

	/**
	 * Records the job statuses and the document ids carried by the UserFormActions of an upload.
	 * A job status notification (a JobStatusId other than rejected, and no field list) is not a record.
	 */
	void noteActions(Element response, String when) {
		for (Element a : descendants(response, "UserFormAction")) {
			int jobId = intAttr(a, "JobId");
			boolean notification = false;
			if (jobId > 0 && a.hasAttribute("JobStatusId")) {
				int status = intAttr(a, "JobStatusId");
				jobStatus.put(jobId, status);
				notification = status != JOB_REJECTED && child(a, "UserFormFieldActionList") == null;
			}
			if (a.hasAttribute("DocumentId") && !notification) {
				received.put(a.getAttribute("DocumentId"), when);
			}
		}
	}

	/** Forgets the job's closing status and raises its revision, so that syncv2 offers it again. */
	synchronized void reofferJob(int jobId) {
		jobStatus.remove(jobId);
		Element job = jobs.get(jobId);
		job.setAttribute("CurrentRevision", String.valueOf(intAttr(job, "CurrentRevision") + 1));
	}

	boolean isJobClosed(int jobId) {
		Integer s = jobStatus.get(jobId);
		return s != null && (s == JOB_COMPLETED || s == JOB_REJECTED);
	}

	/**
	 * Writes one upload (its records as sent, field captions added) to records/upload-NNNNN.xml,
	 * notes what it tells, and returns its number.
	 */
	synchronized int storeUpload(String user, Element response) throws IOException {
		List<Element> actions = descendants(response, "UserFormAction");
		int id = ++uploadCount;
		String when = now();
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Upload Id=\"").append(id)
				.append("\" User=\"").append(esc(user)).append("\" Received=\"").append(when).append("\">\n");
		for (Element a : actions) {
			for (Element f : descendants(a, "UserFormFieldAction")) {
				String caption = fieldCaption(formOf(a), f.getAttribute("UserFormFieldId"));
				if (caption != null) {
					f.setAttribute("Caption", caption);
				}
			}
			write(a, sb);
			sb.append('\n');
		}
		sb.append("</Upload>\n");
		Files.write(new File(outDir, "records/" + String.format("upload-%05d.xml", id)).toPath(),
				sb.toString().getBytes(StandardCharsets.UTF_8));
		noteActions(response, when);
		return id;
	}

	/** The form a record was made with: its UserFormId, or for a job record the form of the job's type. */
	private int formOf(Element action) {
		int formId = intAttr(action, "UserFormId");
		Element job = jobs.get(intAttr(action, "JobId"));
		if (formId <= 0 && job != null) {
			Element type = jobTypes.get(job.getAttribute("JobTypeId"));
			formId = type == null ? 0 : intAttr(type, "UserFormId");
		}
		return formId;
	}

	String fieldCaption(int formId, String fieldId) {
		for (Element f : descendants(forms.get(formId), "UserFormField")) {
			if (f.getAttribute("UserFormFieldId").equals(fieldId)) {
				return f.getAttribute("Caption");
			}
		}
		return null;
	}

	/** Stores one uploaded media item under its media id and notes it in media-index.txt. */
	synchronized File storeMedia(String mediaId, String formFieldId, String mimeType, byte[] bytes) throws IOException {
		String name = mediaId.replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.isEmpty() || name.startsWith(".")) {
			name = "media" + (mediaCount + 1) + name;
		}
		File file = new File(outDir, "media/" + name);
		Files.write(file.toPath(), bytes);
		mediaCount++;
		String line = mediaId + "\t" + formFieldId + "\t" + mimeType + "\t" + bytes.length + "\t" + now() + "\n";
		Files.write(new File(outDir, "media-index.txt").toPath(), line.getBytes(StandardCharsets.UTF_8),
				java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
		return file;
	}

	byte[] read(String relativePath) throws IOException {
		return Files.readAllBytes(new File(dataDir, relativePath).toPath());
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
	}

	// ---- XML helpers -------------------------------------------------------------------------

	static Element parse(File f) throws IOException {
		return parse(Files.readAllBytes(f.toPath()));
	}

	static Element parse(byte[] xml) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
			return doc.getDocumentElement();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("unreadable XML: " + e.getMessage(), e);
		}
	}

	static Element parse(String xml) throws IOException {
		return parse(xml.getBytes(StandardCharsets.UTF_8));
	}

	/** Direct child elements of parent with the given tag name (none for a null parent). */
	static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(name)) {
				list.add((Element) n);
			}
		}
		return list;
	}

	static Element child(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	static List<Element> descendants(Element parent, String name) {
		List<Element> list = new ArrayList<>();
		if (parent != null) {
			org.w3c.dom.NodeList nodes = parent.getElementsByTagName(name);
			for (int i = 0; i < nodes.getLength(); i++) {
				list.add((Element) nodes.item(i));
			}
		}
		return list;
	}

	/** The attribute as an int; 0 when absent or not a number. */
	static int intAttr(Element e, String name) {
		try {
			return Integer.parseInt(e.getAttribute(name).trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	/** The ints of a space-separated list. */
	static List<Integer> ints(String list) {
		List<Integer> result = new ArrayList<>();
		for (String s : list.trim().split("\\s+")) {
			if (!s.isEmpty()) {
				result.add(Integer.valueOf(s));
			}
		}
		return result;
	}

	/**
	 * Writes the element and its child elements as XML, leaving out the attributes named in skip.
	 * Text content is not written: every format here carries its values in attributes.
	 */
	static void write(Element e, StringBuilder sb, String... skip) {
		sb.append('<').append(e.getTagName());
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr) attrs.item(i);
			if (!Arrays.asList(skip).contains(a.getName())) {
				sb.append(' ').append(a.getName()).append("=\"").append(esc(a.getValue())).append('"');
			}
		}
		boolean empty = true;
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				sb.append(empty ? ">" : "");
				empty = false;
				write((Element) n, sb);
			}
		}
		sb.append(empty ? "/>" : "</" + e.getTagName() + ">");
	}

	/** Escapes text for an attribute value or element content. */
	static String esc(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\n': sb.append("&#10;"); break;
			case '\r': sb.append("&#13;"); break;
			case '\t': sb.append("&#9;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
