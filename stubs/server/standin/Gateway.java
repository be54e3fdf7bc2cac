/*
 * Stand-in for the app's server, written for the app's tests and for local runs; not the real
 * service. This file: the gateway methods (logon, syncv2, defrequest, upload, librarysync,
 * confirmreceipt2), answering the <Gateway> documents the app sends from the server's data.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/** Answers gateway requests. Replies are the inner documents the app reads from RequestResult. */
final class Gateway {

	// ErrorDetail references the app handles (rpc/Action.processStartElement)
	static final int ERROR_REQUEST = 1;
	static final int ERROR_LOGON_FAILED = 2;
	static final int ERROR_USER_NOT_FOUND = 3;
	static final int ERROR_INVALID_TOKEN = 11;

	/** Group and user attributes that are not logon settings. */
	private static final List<String> GROUP_KEYS = Arrays.asList("UserGroupId", "Name", "LogonUserFormId", "Forms", "Visible");
	private static final List<String> USER_KEYS = Arrays.asList("UserName", "Password", "UserGroupId");

	/** A logged-on device: its user and when its access token stops being valid. */
	private static final class Session {
		final Element user;
		long expires;

		Session(Element user, long expires) {
			this.user = user;
			this.expires = expires;
		}
	}

	private Data data;
	private final Map<String, Session> sessions = new HashMap<>();

	Gateway(Data data) {
		this.data = data;
	}

	synchronized void setData(Data data) {
		this.data = data;
	}

	/** Answers one gateway document (the text of xmlRequest). */
	synchronized String handle(String xml) throws IOException {
		Element gateway = Data.parse(xml);
		Element action = Data.child(gateway, "Action");
		String method = action == null ? "" : action.getAttribute("Method");
		Element actionData = Data.child(action, "ActionData");
		if (method.equalsIgnoreCase("logon")) {
			return logon(Data.child(actionData, "Logon"));
		}
		Element authentication = Data.child(gateway, "Authentication");
		Element user = userOf(authentication == null ? "" : authentication.getAttribute("AccessToken"));
		if (user == null) {
			// the description holds "error" so that the app's postXml callers see a failure too
			return error(ERROR_INVALID_TOKEN, "Access token error: unknown or expired");
		}
		switch (method.toLowerCase()) {
		case "syncv2":
			return syncV2(user, actionData);
		case "defrequest":
			return definitions(user, actionData);
		case "upload":
			return upload(user, actionData);
		case "librarysync":
			return librarySync(user, actionData);
		case "confirmreceipt2":
			return confirmReceipt(actionData);
		default:
			return error(ERROR_REQUEST, "Request error: unknown method " + method);
		}
	}

	/** The user of a valid access token, or null. */
	synchronized Element userOf(String accessToken) {
		Session s = sessions.get(accessToken);
		if (s == null || s.expires <= System.currentTimeMillis()) {
			return null;
		}
		return s.user;
	}

	/** Makes every access token given so far expired. */
	synchronized void expireTokens() {
		for (Session s : sessions.values()) {
			s.expires = 0;
		}
	}

	private String logon(Element logon) {
		Element user = logon == null ? null : data.users.get(logon.getAttribute("UserName").toLowerCase());
		if (user == null) {
			return error(ERROR_USER_NOT_FOUND, "User not found");
		}
		if (!user.getAttribute("Password").equals(logon.getAttribute("Password"))) {
			return error(ERROR_LOGON_FAILED, "Incorrect username or password");
		}
		String token = UUID.randomUUID().toString();
		int minutes = data.usersRoot.hasAttribute("TokenMinutes") ? Data.intAttr(data.usersRoot, "TokenMinutes") : 720;
		sessions.put(token, new Session(user, System.currentTimeMillis() + minutes * 60000L));
		StandInServer.log("logon " + user.getAttribute("UserName") + " device " + logon.getAttribute("DeviceId"));

		StringBuilder sb = head().append("<Authentication AccessToken=\"").append(token).append("\"/><ActionData><Logon");
		for (Map.Entry<String, String> e : settings(user).entrySet()) {
			attr(sb, e.getKey(), e.getValue());
		}
		sb.append("/>");
		for (Element profile : Data.children(user, "tProfileAttribute")) {
			Data.write(profile, sb);
		}
		for (Element branding : Data.children(data.usersRoot, "Branding_Setting")) {
			Data.write(branding, sb);
		}
		return sb.append("</ActionData></Gateway>").toString();
	}

	/** The user's logon settings: the group's, overridden by the user's own. */
	private Map<String, String> settings(Element user) {
		Map<String, String> s = new LinkedHashMap<>();
		s.put("FirstName", "");
		s.put("Surname", "");
		s.put("EmailAddress", "");
		putAttributes(s, groupOf(user), GROUP_KEYS);
		putAttributes(s, user, USER_KEYS);
		return s;
	}

	private static void putAttributes(Map<String, String> map, Element e, List<String> skip) {
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr) attrs.item(i);
			if (!skip.contains(a.getName())) {
				map.put(a.getName(), a.getValue());
			}
		}
	}

	private Element groupOf(Element user) {
		Element group = data.groups.get(user.getAttribute("UserGroupId"));
		if (group == null) {
			throw new IllegalStateException("user " + user.getAttribute("UserName") + " has no group in users.xml");
		}
		return group;
	}

	/** The user's jobs not yet completed or rejected. */
	private Map<Integer, Element> openJobs(Element user) {
		Map<Integer, Element> open = new LinkedHashMap<>();
		for (Map.Entry<Integer, Element> e : data.jobs.entrySet()) {
			if (e.getValue().getAttribute("UserName").equalsIgnoreCase(user.getAttribute("UserName"))
					&& !data.isJobClosed(e.getKey())) {
				open.put(e.getKey(), e.getValue());
			}
		}
		return open;
	}

	private Element jobType(Element job) {
		return data.jobTypes.get(job.getAttribute("JobTypeId"));
	}

	/** The forms the user is given: the group's, those of the user's open jobs, and their subforms. */
	private Set<Integer> formsFor(Element user) {
		Set<Integer> ids = new TreeSet<>(Data.ints(groupOf(user).getAttribute("Forms")));
		for (Element job : openJobs(user).values()) {
			ids.add(Data.intAttr(jobType(job), "UserFormId"));
		}
		Deque<Integer> todo = new ArrayDeque<>(ids);
		while (!todo.isEmpty()) {
			for (Element field : Data.descendants(data.forms.get(todo.pop()), "UserFormField")) {
				int sub = Data.intAttr(field, "SubUserFormId");
				if (sub > 0 && ids.add(sub)) {
					todo.push(sub);
				}
			}
		}
		ids.removeIf(id -> !data.forms.containsKey(id) || "true".equalsIgnoreCase(data.forms.get(id).getAttribute("Sys_Archived")));
		return ids;
	}

	/** The user images (numeric ids) the given forms use through UserImageId. */
	private Map<Integer, Element> imagesFor(Set<Integer> forms) {
		Map<Integer, Element> images = new LinkedHashMap<>();
		for (int formId : forms) {
			for (Element field : Data.descendants(data.forms.get(formId), "UserFormField")) {
				Element item = data.media.get(field.getAttribute("UserImageId"));
				if (item != null && item.getAttribute("Id").matches("\\d+")) {
					images.put(Integer.valueOf(item.getAttribute("Id")), item);
				}
			}
		}
		return images;
	}

	/** Revisions the device holds, by id, from the children of a list element. */
	private static Map<Integer, Integer> deviceRevisions(Element list, String name, String idAttr) {
		Map<Integer, Integer> revisions = new LinkedHashMap<>();
		for (Element e : Data.children(list, name)) {
			revisions.put(Data.intAttr(e, idAttr), Data.intAttr(e, "Revision"));
		}
		return revisions;
	}

	private String syncV2(Element user, Element actionData) {
		Map<String, String> s = settings(user);
		Element group = groupOf(user);
		Set<Integer> forms = formsFor(user);
		StringBuilder sb = head().append("<ActionData><UserGroup");
		attr(sb, "UserGroupId", group.getAttribute("UserGroupId"));
		attr(sb, "Name", group.getAttribute("Name"));
		attr(sb, "LogonUserFormId", String.valueOf(Data.intAttr(group, "LogonUserFormId")));
		attr(sb, "AutoLogout", s.getOrDefault("AutoLogout", "false"));
		attr(sb, "AutoLogoutDuration", s.getOrDefault("AutoLogoutDuration", "0"));
		sb.append('>');
		for (int id : Data.ints(group.getAttribute("Visible"))) {
			if (forms.contains(id)) {
				sb.append("<VisibleForm FormId=\"").append(id).append("\"/>");
			}
		}
		sb.append("</UserGroup><Forms>");
		Map<Integer, Integer> device = deviceRevisions(Data.child(actionData, "Forms"), "Form", "FormId");
		for (int id : forms) {
			Element form = data.forms.get(id);
			if (!Integer.valueOf(Data.intAttr(form, "CurrentRevision")).equals(device.get(id))) {
				item(sb, "Form", "FormId", id, "Update", Data.descendants(form, "UserFormField").size());
			}
		}
		for (int id : device.keySet()) {
			if (!forms.contains(id)) {
				item(sb, "Form", "FormId", id, "Delete", 0);
			}
		}
		sb.append("</Forms><Jobs>");
		Map<Integer, Element> jobs = openJobs(user);
		device = deviceRevisions(Data.child(actionData, "Jobs"), "Form", "JobId");
		for (Map.Entry<Integer, Element> e : jobs.entrySet()) {
			if (!Integer.valueOf(Data.intAttr(e.getValue(), "CurrentRevision")).equals(device.get(e.getKey()))) {
				item(sb, "Job", "JobId", e.getKey(), "Update", Data.children(e.getValue(), "JobFieldValue").size());
			}
		}
		for (int id : device.keySet()) {
			if (!jobs.containsKey(id)) {
				item(sb, "Job", "JobId", id, "Delete", 0);
			}
		}
		sb.append("</Jobs><UserImages>");
		Map<Integer, Element> images = imagesFor(forms);
		device = deviceRevisions(Data.child(actionData, "UserImages"), "UserImage", "UserImageId");
		for (Map.Entry<Integer, Element> e : images.entrySet()) {
			if (!Integer.valueOf(Data.intAttr(e.getValue(), "Revision")).equals(device.get(e.getKey()))) {
				sb.append("<UserImage UserImageId=\"").append(e.getKey()).append("\" Action=\"Update\"/>");
			}
		}
		for (int id : device.keySet()) {
			if (!images.containsKey(id)) {
				sb.append("<UserImage UserImageId=\"").append(id).append("\" Action=\"Delete\"/>");
			}
		}
		StandInServer.log("syncv2 " + user.getAttribute("UserName") + ": forms " + forms + ", jobs " + jobs.keySet() + ", images " + images.keySet());
		return sb.append("</UserImages></ActionData></Gateway>").toString();
	}

	private static void item(StringBuilder sb, String name, String idAttr, int id, String action, int fieldCount) {
		sb.append('<').append(name).append(' ').append(idAttr).append("=\"").append(id).append("\" Action=\"").append(action)
				.append("\" FieldCount=\"").append(fieldCount).append("\"/>");
	}

	/** defrequest: the definitions of the forms and jobs asked for, among those the user is given. */
	private String definitions(Element user, Element actionData) {
		Set<Integer> forms = formsFor(user);
		StringBuilder sb = head().append("<Forms>");
		for (Element f : Data.children(Data.child(actionData, "Forms"), "Form")) {
			int id = Data.intAttr(f, "FormId");
			if (forms.contains(id)) {
				Data.write(data.forms.get(id), sb);
			}
		}
		sb.append("</Forms><Jobs>");
		Map<Integer, Element> jobs = openJobs(user);
		for (Element j : Data.children(Data.child(actionData, "Jobs"), "Job")) {
			Element job = jobs.get(Data.intAttr(j, "JobId"));
			if (job != null) {
				// the job as the app reads it: its type first, then its field values
				Element copy = (Element) job.cloneNode(true);
				copy.removeAttribute("JobTypeId");
				copy.removeAttribute("UserName");
				copy.insertBefore(copy.getOwnerDocument().importNode(jobType(job), true), copy.getFirstChild());
				Data.write(copy, sb);
			}
		}
		return sb.append("</Jobs></Gateway>").toString();
	}

	/** upload: records sent from the device, and job status notifications. */
	private String upload(Element user, Element actionData) throws IOException {
		Element response = Data.child(actionData, "Response");
		if (response == null) {
			return error(ERROR_REQUEST, "Request error: no Response in upload");
		}
		int id = data.storeUpload(user.getAttribute("UserName"), response);
		StandInServer.log("upload " + id + " from " + user.getAttribute("UserName") + ": "
				+ Data.descendants(response, "UserFormAction").size() + " record(s)");
		return head().append("<Response ResponseId=\"").append(id).append("\"/></Gateway>").toString();
	}

	/** librarysync: library documents compared by revision with those the device lists. */
	private String librarySync(Element user, Element actionData) {
		Map<String, String> device = new HashMap<>();
		for (Element d : Data.children(Data.child(actionData, "Libraries"), "LibraryDocument")) {
			device.put(d.getAttribute("LibraryDocumentId"), d.getAttribute("Revision"));
		}
		Set<Integer> forms = formsFor(user);
		Set<String> offered = new HashSet<>();
		StringBuilder sb = head().append("<Libraries");
		attr(sb, "LibraryText", data.libraries.getAttribute("LibraryText"));
		sb.append('>');
		for (Element library : Data.children(data.libraries, "Library")) {
			sb.append("<Library");
			attr(sb, "LibraryId", library.getAttribute("LibraryId"));
			attr(sb, "Name", library.getAttribute("Name"));
			attr(sb, "Description", library.getAttribute("Description"));
			sb.append('>');
			for (Element doc : Data.children(library, "LibraryDocument")) {
				List<Element> tied = Data.children(doc, "LibraryDocumentUserForm");
				if (!tied.isEmpty() && tied.stream().noneMatch(t -> forms.contains(Data.intAttr(t, "UserFormId")))) {
					continue;
				}
				String id = doc.getAttribute("LibraryDocumentId");
				offered.add(id);
				sb.append("<LibraryDocument");
				attr(sb, "LibraryDocumentId", id);
				attr(sb, "Name", doc.getAttribute("Name"));
				attr(sb, "Description", doc.getAttribute("Description"));
				attr(sb, "Revision", doc.getAttribute("Revision"));
				attr(sb, "Action", doc.getAttribute("Revision").equals(device.get(id)) ? "none" : "update");
				attr(sb, "Size", String.valueOf(new File(data.dataDir, doc.getAttribute("File")).length()));
				sb.append('>');
				for (Element t : tied) {
					Data.write(t, sb);
				}
				sb.append("</LibraryDocument>");
			}
			sb.append("</Library>");
		}
		for (Map.Entry<String, String> e : device.entrySet()) {
			if (!offered.contains(e.getKey())) {
				sb.append("<LibraryDocument");
				attr(sb, "LibraryDocumentId", e.getKey());
				attr(sb, "Name", "");
				attr(sb, "Description", "");
				attr(sb, "Revision", e.getValue());
				attr(sb, "Action", "delete");
				attr(sb, "Size", "0");
				sb.append("/>");
			}
		}
		return sb.append("</Libraries></Gateway>").toString();
	}

	/** confirmreceipt2: whether the records the device sent (by DocumentId) have arrived. */
	private String confirmReceipt(Element actionData) {
		StringBuilder sb = head().append("<Documents>");
		for (Element d : Data.descendants(actionData, "Document")) {
			String when = data.received.get(d.getAttribute("Id"));
			sb.append("<Document");
			attr(sb, "Id", d.getAttribute("Id"));
			attr(sb, "Status", when != null ? "Success" : "Pending");
			attr(sb, "Description", when != null ? "Received " + when : "Not received yet");
			sb.append("/>");
		}
		return sb.append("</Documents></Gateway>").toString();
	}

	private StringBuilder head() {
		StringBuilder sb = new StringBuilder("<Gateway Version=\"1.10\"");
		attr(sb, "BuildVersion", data.usersRoot.getAttribute("BuildVersion"));
		return sb.append('>');
	}

	private String error(int reference, String description) {
		StringBuilder sb = head().append("<ErrorDetail Reference=\"").append(reference).append('"');
		attr(sb, "Description", description);
		return sb.append("/></Gateway>").toString();
	}

	private static void attr(StringBuilder sb, String name, String value) {
		sb.append(' ').append(name).append("=\"").append(Data.esc(value)).append('"');
	}
}
