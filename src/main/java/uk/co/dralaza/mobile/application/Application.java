package uk.co.dralaza.mobile.application;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.crypto.CryptographicProvider;
import uk.co.dralaza.mobile.crypto.CryptographyException;
import uk.co.dralaza.mobile.crypto.NullCryptoProvider;
import uk.co.dralaza.mobile.location.LocationManager;
import uk.co.dralaza.mobile.logging.LogListener;
import uk.co.dralaza.mobile.platform.AppLauncher;
import uk.co.dralaza.mobile.ui.DisplayManager;
import uk.co.dralaza.mobile.ui.TimeZoneObject;
import uk.co.dralaza.mobile.utils.Collections;
import uk.co.dralaza.mobile.utils.IoUtils;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.backup.WMBackup;
import uk.co.dralaza.mobile.workmobile.regex.WMRegex;
import uk.co.dralaza.mobile.workmobile.restore.WMRestore;
import uk.co.dralaza.mobile.workmobile.rpc.Action;

/**
 * The {@link Application} class provides a <i>cooperative</i> mechanism for controlling a mobile application's
 * life-cycle. It is <i>cooperative</i> in the sense that support is required in the application object's parent and
 * anything using it.
 * <p>
 * Callbacks across the mechanism are either:
 * <ul>
 * <li>callbacks defined by the application that handle transitions in the lifecycle (<i>e.g. {@link #pause()},
 * {@link #resume()} and {@link #shutdown()}</i>), or</li>
 * <li>"services" provided by the underlying host implementation (<i>e.g. {@link ApplicationHost#exit()}</i>).</li>
 * </ul>
 * 
 */
public abstract class Application {

	/**
	 * The levels use java.util.logging numbering, where higher means more severe. ALL and OFF sit
	 * at the int extremes.
	 */
	public static final int LOG_LEVEL_ALL = Integer.MIN_VALUE;

	public static final int LOG_LEVEL_CONFIG = 700;

	public static final int LOG_LEVEL_FINE = 500;

	public static final int LOG_LEVEL_FINER = 400;

	public static final int LOG_LEVEL_FINEST = 300;

	public static final int LOG_LEVEL_INFO = 800;

	public static final int LOG_LEVEL_OFF = Integer.MAX_VALUE;

	public static final int LOG_LEVEL_SEVERE = 1000;

	public static final int LOG_LEVEL_WARNING = 900;

	/**
	 * The listener list is shared across all instances. log iterates over a clone, so a listener
	 * can add or remove listeners while it is being called.
	 */
	private static Vector logListeners = new Vector();

	public final static String CONFIG_ENCRYPTION_PROVIDER = "ENCRYPTION_PROVIDER";

	public final static String CONFIG_PHOTO_QUALITY = "PHOTO_QUALITY";

	private static ApplicationHost host;

	private static AppLauncher appLauncher;

	private static Hashtable text;

	private static CryptographicProvider cryptographicProvider;

	private static WMBackup wmBackup;

	private static WMRestore wmRestore;

	private static WMRegex wmRegex;

	private static TimeZoneObject timeZoneObject;

	private static DisplayManager displayManager;

	/**
	 * The location manager and the locales belong to each instance, unlike the other services
	 * here, which are static.
	 */
	private LocationManager locationManager;

	private String deviceLocale, clientLocale;

	public static void addLogListener(LogListener logListener) {
		// Adding a listener that is already registered has no effect.
		if (!logListeners.contains(logListener)) {
			logListeners.addElement(logListener);
		}
	}

	public static byte[] decodeBase64(String input) {
		// This needs setHost to have been called first; otherwise getHost returns null and this
		// throws NullPointerException.
		return getHost().decodeBase64(input);
	}

	public static String encodeBase64(byte[] input) {
		return getHost().encodeBase64(input);
	}

	/**
	 * Retrieves the application's {@link AppLauncher} object.
	 * 
	 * @return the application's {@link AppLauncher} object
	 * @throws IllegalStateException
	 *             if the application's {@link AppLauncher} object has not been set
	 */
	public static AppLauncher getAppLauncher() {
		if (appLauncher == null) {
			throw new IllegalStateException("no AppLauncher configured");
		}
		return appLauncher;
	}

	public static WMBackup getBackup() {
		return wmBackup;
	}

	/**
	 * A convenience method used to retrieve a configuration option. It prepends a <tt>CONFIG_</tt> string to the
	 * supplied configuration key and then retrieves the configuration value.
	 * 
	 * @param key
	 *            the configuration option to retrieve (without the <tt>CONFIG_</tt> prefix)
	 * @return the requested configuration value
	 */
	public static String getConfig(String key) {
		try {
			// Config values live in the text table under a CONFIG_ prefix. For example,
			// getConfig(CONFIG_PHOTO_QUALITY) reads the key CONFIG_PHOTO_QUALITY. A missing key
			// returns null.
			return getText("CONFIG_" + key);
		} catch (IllegalStateException e) {
			return null;
		}
	}

	public static int getConfigAsInt(String key, int defaultValue) {
		try {
			// A missing or non-numeric value makes parseInt throw, so a SEVERE entry is logged and
			// the default is returned.
			return Integer.parseInt(getConfig(key));
		} catch (Exception e) {
			log(LOG_LEVEL_SEVERE, "getConfigasint");
		}
		return defaultValue;
	}

	/**
	 * Retrieves the application's {@link CryptographicProvider}.
	 * <p>
	 * If this is currently <code>null</code> - as in it never been set - the provider will default to the
	 * {@link NullCryptoProvider}.
	 * 
	 * @return the application's {@link CryptographicProvider}
	 */
	public static CryptographicProvider getCryptographicProvider() {
		if (cryptographicProvider == null) {
			try {
				// The fallback provider is initialised with the host's unique ID, like any other
				// provider. If that init throws, null is returned.
				setCryptographicProvider(new NullCryptoProvider());
			} catch (CryptographyException e) {
				// swallowed
			}
		}
		return cryptographicProvider;
	}

	/**
	 * Retrieves the platform {@link DisplayManager} class associated with this {@link Application}.
	 * 
	 * @return the platform {@link DisplayManager} class associated with this {@link Application}
	 */
	public static DisplayManager getDisplayManager() {
		// This returns null until setDisplayManager is called and, unlike getAppLauncher, does not
		// throw.
		return displayManager;
	}

	/**
	 * Retrieves the {@link ApplicationHost} associated with the {@link Application}.
	 * 
	 * @return the {@link ApplicationHost} associated with the {@link Application}, or <code>null</code> if not set
	 */
	public static final ApplicationHost getHost() {
		return host;
	}

	public static WMRegex getRegex() {
		return wmRegex;
	}

	public static WMRestore getRestore() {
		return wmRestore;
	}

	/**
	 * Retrieve the text associated with the key parameter.
	 * 
	 * @param key
	 *            to a text string
	 * @return the text
	 */
	public static String getText(String key) {
		// An absent key throws rather than returning null. Callers that tolerate missing text must
		// catch the exception, as getConfig does.
		String text = (String) Application.text.get(key);
		if (text == null) {
			throw new IllegalStateException("missing text \"" + key + "\"");
		}
		return text;
	}

	/**
	 * Returns the platform timezone class associated with this application.
	 * 
	 * @return the platform timezone class associated with this application.
	 */
	public static TimeZoneObject getTimeZoneObject() {
		return timeZoneObject;
	}

	/**
	 * Log the supplied message.
	 * 
	 * @param level
	 * @param message
	 */
	public static void log(int level, String message) {
		log(level, message, null);
	}

	/**
	 * Log the supplied throwable and message.
	 * 
	 * @param level
	 * @param message
	 * @param throwable
	 */
	public static void log(int level, String message, Throwable throwable) {
		if (logListeners != null) {
			// Listeners receive every message before the host. The host is only skipped while it
			// is unset, and any filtering by level is left to the receivers.
			for (Enumeration enumeration = Collections.clone(logListeners).elements(); enumeration.hasMoreElements();) {
				LogListener nextlogListener = (LogListener) enumeration.nextElement();
				nextlogListener.log(message, throwable, level);
			}
		}
		if (host != null) {
			host.logImpl(level, message, throwable);
		}
	}

	public static void removeLogListener(LogListener logListener) {
		logListeners.removeElement(logListener);
	}

	/**
	 * Set the application's {@link CryptographicProvider}.
	 * 
	 * @param cp
	 *            the provider to use
	 * @throws CryptographyException
	 */
	public static void setCryptographicProvider(CryptographicProvider cp) throws CryptographyException {
		// init runs before the field is assigned, so a provider whose init throws is never
		// installed and the previous provider stays in place.
		cp.init(getHost().getUniqueID());
		cryptographicProvider = cp;
	}

	public static void setLoggingLevel(int logLevel) {
		if (host != null) {
			host.setLoggingLevelImpl(logLevel);
		}
	}

	public static void setTextTable(Hashtable table) {
		text = table;
	}

	/**
	 * Override this method to provide any application specific start up behaviour.
	 */
	public abstract void start();

	private byte[] loadResourceFile(String name) throws IOException {
		byte[] data = null;
		// Names are looked up from the root, so "text_en.utf8" is fetched as "/text_en.utf8". A
		// missing resource gives null, which lets the caller try the next fallback. The stream is
		// always closed.
		InputStream is = getHost().getResourceAsStream(getClass(), "/" + name);
		try {
			if (is != null) {
				data = IoUtils.readToEnd(is);
			}
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return data;
	}

	/**
	 * Load a resource file for the application's locale from the supplied name and suffix, falling back to the
	 * language only, then English, then the unlocalised file.
	 * 
	 * @param fileName
	 *            the file name
	 * @param fileSuffix
	 *            the file suffix (i.e. file extension)
	 * @return the resource file
	 * @throws IOException
	 */
	protected final byte[] loadLocalizedResource(String fileName, String fileSuffix) throws IOException {

		byte[] bytes;

		// This requires setLocale to have run, which leaves deviceLocale at least two characters
		// long. For device locale frCA, the names tried are text_frCA.utf8, then text_fr.utf8, then
		// text_en.utf8, then text.utf8.
		clientLocale = deviceLocale;

		bytes = loadResourceFile(fileName + "_" + clientLocale + "." + fileSuffix);
		if (bytes == null && clientLocale.length() > 2) {
			clientLocale = clientLocale.substring(0, 2);
			bytes = loadResourceFile(fileName + "_" + clientLocale + "." + fileSuffix);
		}

		if (bytes == null && !clientLocale.equals("en")) {
			clientLocale = "en";
			bytes = loadResourceFile(fileName + "_" + clientLocale + "." + fileSuffix);
		}

		// clientLocale ends as the locale of the file that supplied the data, or as the device
		// locale when only the unlocalised file is left.
		if (bytes == null) {
			clientLocale = deviceLocale;
			bytes = loadResourceFile(fileName + "." + fileSuffix);
		}

		// This is set on every call, including when no file was found.
		Action.clientLocale = clientLocale;
		return bytes;
	}

	/**
	 * Retrieve the locale for which the text resources were loaded (e.g. {@code enGB} or {@code en}).
	 * 
	 * @return the locale string
	 */
	public final String getClientLocale() {
		// Before any resource has been loaded, this reports the device locale.
		if (this.clientLocale == null) {
			this.clientLocale = this.deviceLocale;
		}
		return this.clientLocale;
	}

	/**
	 * Retrieve the device locale string in the form {@code <language_code><country_code>} (e.g. {@code enGB}).
	 * 
	 * @return the locale string
	 */
	public final String getLocale() {
		return deviceLocale;
	}

	public LocationManager getLocationManager() {
		return locationManager;
	}

	/**
	 * Retrieve whether the application has unsaved data.
	 * <p>
	 * Always returns {@code false}. Override this method if the application supports unsaved data.
	 * 
	 * @return {@code true} if the application has unsaved data, otherwise {@code false}
	 */
	public boolean hasUnsavedData() {
		return false;
	}

	/**
	 * Loads the application's text resource file for the application's locale.
	 * 
	 * @throws IOException
	 */
	public final void loadText() throws IOException {
		// Each line holds an id, a TAB and a value, with LF or CRLF endings. Blank lines are
		// skipped. For example, "OK\tConfirm" maps OK to Confirm.
		byte[] bytes = loadLocalizedResource("text", "utf8");

		if (bytes == null) {
			throw new IllegalStateException("missing text resource for " + deviceLocale);
		}

		String s = new String(bytes, "UTF-8");
		int ix = 0;
		// The file needs at least one character, since charAt(0) is read unconditionally.
		if (s.charAt(0) == 0xFEFF) {
			ix = 1; // Skip UTF-8 BOM, which UTF-8 can legitimately contain
		}

		int len = s.length();
		int ln = 0;
		// The table is replaced, not merged, so any text from an earlier load or from setTextTable
		// is discarded.
		text = new Hashtable();

		while (ix < len) {
			String l;
			int skip;
			int jx = s.indexOf('\n', ix);
			if (jx < 0) {
				jx = len;
				skip = 0;
			} else if (jx > ix && s.charAt(jx - 1) == '\r') { // Dodge the annoying CR lf problem
				jx--;
				skip = 2;
			} else {
				skip = 1;
			}
			l = s.substring(ix, jx);
			ix = jx + skip;

			ln++;
			if (l.length() > 0) {
				// Only the first tab splits the line. For example, "A\tb\tc" maps A to "b\tc".
				if ((jx = l.indexOf('\t')) < 0) {
					throw new IllegalStateException("malformed text at line " + ln);
				}

				String id = l.substring(0, jx);
				String nt = l.substring(jx + 1);
				// A value starting with '$' refers to another text ID
				if (nt.length() > 0 && nt.charAt(0) == '$') {
					String ct = (String) text.get(nt.substring(1));

					if (ct != null) {
						nt = ct;
					}
				}

				// A later duplicate overwrites the earlier value and is only logged at INFO.
				if (text.put(id, nt) != null) {
					log(LOG_LEVEL_INFO, "MTF contains duplicate text ID (this may be branded text): " + id);
				}
			}
		}
	}

	/**
	 * Loads the application's text resource file for given suffix resource file for the application's locale.
	 * 
	 * @throws IOException
	 */
	public final void loadText(String suffix) throws IOException {
		// The format and rules match loadText(). A suffix "_x" reads text_x_<lang>.utf8, and the
		// table is replaced as well.
		byte[] bytes = loadLocalizedResource("text" + suffix, "utf8");

		if (bytes == null) {
			throw new IllegalStateException("missing text resource for " + deviceLocale);
		}

		String s = new String(bytes, "UTF-8");
		int ix = 0;
		if (s.charAt(0) == 0xFEFF) {
			ix = 1; // Skip UTF-8 BOM, which UTF-8 can legitimately contain
		}

		int len = s.length();
		int ln = 0;
		text = new Hashtable();

		while (ix < len) {
			String l;
			int skip;
			int jx = s.indexOf('\n', ix);
			if (jx < 0) {
				jx = len;
				skip = 0;
			} else if (jx > ix && s.charAt(jx - 1) == '\r') { // Dodge the annoying CR lf problem
				jx--;
				skip = 2;
			} else {
				skip = 1;
			}
			l = s.substring(ix, jx);
			ix = jx + skip;

			ln++;
			if (l.length() > 0) {
				if ((jx = l.indexOf('\t')) < 0) {
					throw new IllegalStateException("malformed text at line " + ln);
				}
				String id = l.substring(0, jx);
				String nt = l.substring(jx + 1);
				// A value starting with '$' refers to another text ID
				if (nt.length() > 0 && nt.charAt(0) == '$') {
					String ct = (String) text.get(nt.substring(1));

					if (ct != null) {
						nt = ct;
					}
				}

				if (text.put(id, nt) != null) {
					log(LOG_LEVEL_INFO, "MTF contains duplicate text ID (this may be branded text): " + id);
				}
			}
		}
	}

	public void loadTextCn1(String PropertiesFilename) throws IOException {

		byte[] bytes;

		// These SEVERE entries are written on every call, whether or not loading succeeds.
		log(LOG_LEVEL_SEVERE, "In loadTextCN1");

		try {
			// An IOException is logged together with the file name and then rethrown unchanged.
			bytes = loadLocalizedResource(PropertiesFilename, "utf8");
		} catch (IOException e) {
			log(LOG_LEVEL_SEVERE, "CN1 Text File not found ", e);
			log(LOG_LEVEL_SEVERE, "CN1 Text File name : " + PropertiesFilename);
			throw e;
		}

		if (bytes == null) {
			throw new IllegalStateException("missing text resource for " + deviceLocale);
		}

		log(LOG_LEVEL_SEVERE, "After load");

		String s = new String(bytes, "UTF-8");

		log(LOG_LEVEL_SEVERE, "After String create");

		int ix = 0;
		if (s.charAt(0) == 0xFEFF) {
			ix = 1; // Skip UTF-8 BOM, which UTF-8 can legitimately contain
		}

		log(LOG_LEVEL_SEVERE, "After strip header");

		int len = s.length();
		int ln = 0;
		text = new Hashtable();

		log(LOG_LEVEL_SEVERE, "After split text");

		while (ix < len) {
			String l;
			int skip;
			int jx = s.indexOf('\n', ix);
			if (jx < 0) {
				jx = len;
				skip = 0;
			} else if (jx > ix && s.charAt(jx - 1) == '\r') { // Dodge the annoying CR lf problem
				jx--;
				skip = 2;
			} else {
				skip = 1;
			}
			l = s.substring(ix, jx);
			ix = jx + skip;

			ln++;
			if (l.length() > 0) {
				if ((jx = l.indexOf('\t')) < 0) {
					throw new IllegalStateException("malformed text at line " + ln);
				}

				String id = l.substring(0, jx);
				String nt = l.substring(jx + 1);
				// A value starting with '$' refers to another text ID
				if (nt.length() > 0 && nt.charAt(0) == '$') {
					String ct = (String) text.get(nt.substring(1));
					if (ct != null) {
						nt = ct;
					}
				}
				if (text.put(id, nt) != null) {
					log(LOG_LEVEL_INFO, "MTF contains duplicate text ID (this may be branded text): " + id);
				}
			}
		}
	}

	/**
	 * Override this method to provide any application specific pause behaviour.
	 */
	public void pause() {
	}

	/**
	 * Override this method to provide any application specific resume behaviour.
	 */
	public void resume() {
	}

	/**
	 * Set the application's {@link AppLauncher}.
	 * 
	 * @param al
	 */
	public final void setAppLauncher(AppLauncher al) {
		// Setters like this are instance methods that write static fields, so the last instance to
		// call one sets the value for all.
		appLauncher = al;
	}

	public final void setBackup(WMBackup wb) {
		wmBackup = wb;
	}

	/**
	 * Sets the platform {@link DisplayManager} class associated with this {@link Application}.
	 * 
	 * @param dm
	 *            the platform {@link DisplayManager} class associated with this {@link Application}
	 * @see {@link #getDisplayManager}
	 */
	public final void setDisplayManager(DisplayManager dm) {
		displayManager = dm;
	}

	/**
	 * Set the application's host.
	 * 
	 * @param host
	 */
	public final void setHost(ApplicationHost host) {
		Application.host = host;
	}

	/**
	 * Set the application locale string.
	 * 
	 * @param language
	 * @param country
	 */
	public final void setLocale(String language, String country) {
		// If the language is missing or not two letters, the result is en and the country is
		// dropped.
		String locale = "en";
		if (language != null && language.length() == 2) {
			locale = language.toLowerCase();
			if (country != null && country.length() <= 2) {
				// A country of up to two characters, including empty, is upper-cased and appended.
				// For example, ("EN","gb") gives enGB and ("en","") gives en.
				locale += country.toUpperCase(); // e.g. enGB
			} else if (country != null && country.length() > 2) {
				// Neither branch upper-cases a longer country. For example, ("en","GBR") gives
				// enGB, or enGBR on CN1 iOS.
				if (WorkMobile.isCn1IOS) {
					// on CN1 iOS the whole country string is appended
					locale += country;
				} else {
					// otherwise only the first two characters are used
					locale += country.substring(0, 2);
				}
			}
		}
		deviceLocale = locale;
	}

	public void setLocationManager(LocationManager locationManager) {
		this.locationManager = locationManager;
	}

	/**
	 * Sets the application's {@link WMRegex}.
	 * 
	 * @param wmr
	 */
	public final void setRegex(WMRegex wmr) {
		wmRegex = wmr;
	}

	public final void setRestore(WMRestore wr) {
		wmRestore = wr;
	}

	/**
	 * Sets the platform timezone class associated with this application.
	 * 
	 */
	public final void setTimeZoneObject(TimeZoneObject tzo) {
		timeZoneObject = tzo;
	}

	/**
	 * Override this method to provide any application specific shutdown behaviour.
	 */
	public void shutdown() {
	}
}
