/*
 * Stand-in for the app's server, written for the app's tests and for local runs; not the real
 * service. This file: the HTTP side (wsgateway/gateway.asmx, mediaupload.aspx, mediadownload.aspx),
 * starting and stopping, and the command line. JDK only.
 */
package standin;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The stand-in server. Tests: {@code StandInServer s = StandInServer.start(0, outDir)} (port 0 picks
 * a free port, see {@link #getPort()}), point the app at {@link #getBaseUrl()}, then {@link #stop()}.
 * Command line: {@code java -cp <classes> standin.StandInServer [port] [outputDir] [dataDir]}.
 */
public final class StandInServer {

	public static final int DEFAULT_PORT = 8080;
	public static final String DEFAULT_OUTPUT_DIR = "target/server-data";
	/** The multipart boundary the app uses; a request's own boundary parameter is preferred. */
	static final String BOUNDARY = "serious-banana-acid";

	private final HttpServer http;
	private final ExecutorService pool;
	private Data data;
	private final Gateway gateway;

	/** Starts the server on localhost with the data in stubs/server/data (see {@link #defaultDataDir()}). */
	public static StandInServer start(int port, File outputDir) throws IOException {
		return start(port, defaultDataDir(), outputDir);
	}

	/**
	 * Starts the server on localhost.
	 * @param port the port, 0 for a free one
	 * @param dataDir the folder of users.xml, forms.xml, jobs.xml, media.xml, library.xml and their files
	 * @param outputDir where received records (records/) and media (media/) are written
	 */
	public static StandInServer start(int port, File dataDir, File outputDir) throws IOException {
		return new StandInServer(port, dataDir, outputDir);
	}

	private StandInServer(int port, File dataDir, File outputDir) throws IOException {
		data = new Data(dataDir, outputDir);
		gateway = new Gateway(data);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/wsgateway/gateway.asmx", this::gateway);
		http.createContext("/mediaupload.aspx", this::mediaUpload);
		http.createContext("/mediadownload.aspx", this::mediaDownload);
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** The base URL for the app's Network_URL, ending with '/'. */
	public String getBaseUrl() {
		return "http://localhost:" + getPort() + "/";
	}

	public File getOutputDir() {
		return data.outDir;
	}

	/** Reads the data folder again, as after a change made on the server; access tokens stay valid. */
	public void reload() throws IOException {
		data = new Data(data.dataDir, data.outDir);
		gateway.setData(data);
	}

	/** Offers a completed or rejected job again, at its next revision, as after a change made to it on the server. */
	public void reofferJob(int jobId) {
		data.reofferJob(jobId);
	}

	/** Makes every access token given so far expired (the app then gets the invalid-token error). */
	public void expireTokens() {
		gateway.expireTokens();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** The system property standin.data, else the nearest stubs/server/data above the working folder. */
	public static File defaultDataDir() {
		String property = System.getProperty("standin.data");
		if (property != null) {
			return new File(property);
		}
		for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
			File candidate = new File(dir, "stubs/server/data");
			if (new File(candidate, "users.xml").isFile()) {
				return candidate;
			}
		}
		return new File("data");
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File outputDir = new File(args.length > 1 ? args[1] : DEFAULT_OUTPUT_DIR);
		File dataDir = args.length > 2 ? new File(args[2]) : defaultDataDir();
		StandInServer server = start(port, dataDir, outputDir);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("Stand-in server at " + server.getBaseUrl() + " (data " + dataDir.getAbsolutePath()
				+ ", received items in " + outputDir.getAbsolutePath() + ")");
	}

	static void log(String message) {
		if (!Boolean.getBoolean("standin.quiet")) {
			System.out.println("[stand-in server] " + message);
		}
	}

	// ---- handlers ----------------------------------------------------------------------------

	/** GET: 200 (the app's network test). POST: a SOAP Request whose xmlRequest holds a Gateway document. */
	private void gateway(HttpExchange ex) throws IOException {
		try {
			if (ex.getRequestMethod().equalsIgnoreCase("GET")) {
				reply(ex, 200, "text/html; charset=utf-8", "<html><body>Gateway (stand-in server)</body></html>");
				return;
			}
			Element xmlRequest = null;
			for (Element e : Data.descendants(Data.parse(ex.getRequestBody().readAllBytes()), "*")) {
				if (e.getTagName().equals("xmlRequest") || e.getTagName().endsWith(":xmlRequest")) {
					xmlRequest = e;
				}
			}
			if (xmlRequest == null) {
				reply(ex, 400, "text/plain", "no xmlRequest in the SOAP body");
				return;
			}
			String result = gateway.handle(xmlRequest.getTextContent());
			reply(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
					+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><RequestResponse>"
					+ "<RequestResult>" + Data.esc(result) + "</RequestResult></RequestResponse></soap:Body></soap:Envelope>");
		} catch (Exception e) {
			fail(ex, e);
		}
	}

	/** Multipart (fixed length or chunked): start, length, mediaid, FormFieldId and the filedata part. */
	private void mediaUpload(HttpExchange ex) throws IOException {
		try {
			Map<String, Part> parts = multipart(ex);
			Part file = parts.get("filedata");
			String mediaId = text(parts, "mediaid");
			if (file == null || mediaId.isEmpty()) {
				reply(ex, 400, "text/plain", "mediaid and filedata are needed");
				return;
			}
			data.storeMedia(mediaId, text(parts, "FormFieldId"), file.contentType, file.bytes);
			log("media " + mediaId + " (" + file.bytes.length + " bytes, field " + text(parts, "FormFieldId") + ")");
			reply(ex, 200, "text/plain", "OK");
		} catch (Exception e) {
			fail(ex, e);
		}
	}

	/**
	 * Multipart without closing delimiter (or a query string): AccessToken, Width, Height and one of
	 * ImageId, BrandingImageId or librarydocumentid. Replies with the bytes and the headers the app reads.
	 */
	private void mediaDownload(HttpExchange ex) throws IOException {
		try {
			Map<String, Part> parts = multipart(ex);
			if (gateway.userOf(text(parts, "AccessToken")) == null) {
				reply(ex, 403, "text/plain", "unknown or expired access token");
				return;
			}
			String documentId = text(parts, "librarydocumentid");
			String mediaId = text(parts, "ImageId").isEmpty() ? text(parts, "BrandingImageId") : text(parts, "ImageId");
			Element item = null;
			if (!documentId.isEmpty()) {
				for (Element doc : Data.descendants(data.libraries, "LibraryDocument")) {
					if (doc.getAttribute("LibraryDocumentId").equals(documentId)) {
						item = doc;
					}
				}
			} else {
				item = data.media.get(mediaId);
			}
			if (item == null) {
				reply(ex, 404, "text/plain", "no such media item");
				return;
			}
			byte[] bytes = data.read(item.getAttribute("File"));
			String mimeType = item.getAttribute("MimeType");
			int type = documentId.isEmpty() ? Data.intAttr(item, "Type") : 4;
			if (type == 1) {
				bytes = fit(bytes, mimeType, Math.min(number(text(parts, "Width")), number(text(parts, "Height"))));
			}
			String filename = documentId.isEmpty() ? new File(item.getAttribute("File")).getName() : item.getAttribute("Name");
			ex.getResponseHeaders().set("ImageUseTypeEnum", String.valueOf(type));
			ex.getResponseHeaders().set("content-disposition", "attachment; filename=" + filename);
			ex.getResponseHeaders().set("CurrentRevision", item.getAttribute("Revision"));
			reply(ex, 200, mimeType, bytes);
		} catch (Exception e) {
			fail(ex, e);
		}
	}

	/** An image larger than the requested box, scaled down to fit it. */
	private static byte[] fit(byte[] bytes, String mimeType, int box) throws IOException {
		BufferedImage image = box > 0 ? ImageIO.read(new ByteArrayInputStream(bytes)) : null;
		if (image == null || (image.getWidth() <= box && image.getHeight() <= box)) {
			return bytes;
		}
		double scale = Math.min((double) box / image.getWidth(), (double) box / image.getHeight());
		int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
		BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(scaled, mimeType.endsWith("png") ? "png" : "jpeg", out);
		return out.toByteArray();
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ---- multipart -----------------------------------------------------------------------------

	/** One part of a multipart body. */
	private static final class Part {
		String contentType = "application/octet-stream";
		byte[] bytes = new byte[0];
	}

	private static String text(Map<String, Part> parts, String name) {
		Part p = parts.get(name);
		return p == null ? "" : new String(p.bytes, StandardCharsets.UTF_8).trim();
	}

	/**
	 * The parts of a multipart/form-data body by name, parsed leniently: a body that ends without
	 * the closing delimiter (as the app's media download sends it) is accepted. Query parameters
	 * are added as parts.
	 */
	private static Map<String, Part> multipart(HttpExchange ex) throws IOException {
		Map<String, Part> parts = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				Part p = new Part();
				p.bytes = URLDecoder.decode(pair.substring(eq + 1), "UTF-8").getBytes(StandardCharsets.UTF_8);
				parts.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), p);
			}
		}
		String contentType = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = BOUNDARY;
		if (contentType != null && contentType.contains("boundary=")) {
			boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		}
		// ISO-8859-1 maps each byte to one char, so positions in the string are byte offsets.
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		int pos = body.indexOf(delimiter);
		while (pos >= 0) {
			int start = pos + delimiter.length();
			if (body.startsWith("--", start)) {
				break;
			}
			if (body.startsWith("\r\n", start)) {
				start += 2;
			}
			int next = body.indexOf("\r\n" + delimiter, start);
			String part = body.substring(start, next < 0 ? body.length() : next);
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd >= 0) {
				Part p = new Part();
				String name = null;
				for (String header : part.substring(0, headerEnd).split("\r\n")) {
					String lower = header.toLowerCase();
					if (lower.startsWith("content-disposition:")) {
						int n = lower.indexOf("name=\"");
						name = n < 0 ? null : header.substring(n + 6, header.indexOf('"', n + 6));
					} else if (lower.startsWith("content-type:")) {
						p.contentType = header.substring(13).trim();
					}
				}
				String content = part.substring(headerEnd + 4);
				if (next < 0 && content.endsWith("\r\n")) {
					content = content.substring(0, content.length() - 2);
				}
				p.bytes = content.getBytes(StandardCharsets.ISO_8859_1);
				if (name != null) {
					parts.put(name, p);
				}
			}
			pos = next < 0 ? -1 : next + 2;
		}
		return parts;
	}

	// ---- replies -------------------------------------------------------------------------------

	private static void reply(HttpExchange ex, int status, String contentType, String body) throws IOException {
		reply(ex, status, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static void fail(HttpExchange ex, Exception e) throws IOException {
		log("failed " + ex.getRequestMethod() + " " + ex.getRequestURI() + ": " + e);
		reply(ex, 500, "text/plain", "server fault: " + e);
	}
}
