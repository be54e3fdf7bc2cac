package uk.co.dralaza.mobile.application;

import java.io.InputStream;

/**
 * The interface for Mobile Technology Framework (MTF) host functionality.
 * <p>
 */
public interface ApplicationHost {

	/**
	 * Determine whether the host can send a log report.
	 * 
	 * @return <code>true</code> if a log report can be sent
	 */
	boolean canSendLogReport();

	/**
	 * Decodes the supplied string to byte data using Base64.
	 * 
	 * @param input
	 *            the string to decode
	 * @return the decoded byte data
	 */
	public byte[] decodeBase64(String input);

	/**
	 * Deletes a specific file from the host's file system.
	 * 
	 * @param dir
	 *            Directory where the file to be deleted resides in
	 * @param recordId
	 *            id of file
	 */
	void deleteVideoFile(String dir, String recordId);

	/**
	 * Encodes the supplied data using Base64.
	 * 
	 * @param input
	 *            the data to encode
	 * @return the encoded string
	 */
	String encodeBase64(byte[] input);

	/**
	 * Exits this application forcibly.
	 */
	void exit();

	/**
	 * Retrieve the device ID of this host.
	 * 
	 * @return the device ID string
	 */
	public String getDeviceID();

	/**
	 * Get the default locale of this device.
	 * 
	 * @return the locale string
	 */
	public String getDeviceLocale();

	public String getOptionDefault(String string);

	/**
	 * Returns the name of the platform on which this ApplicationHost is implemented.
	 * 
	 * @return the name of the platform on which this ApplicationHost is implemented.
	 */
	String getPlatformName();

	/**
	 * Returns an input stream for the specified resource.
	 * <p>
	 * The name of a resource is a "/"-separated path name that identifies the resource.
	 * 
	 * @param clazz
	 *            the class on whose behalf the input stream is to be provided
	 * @param name
	 *            the name of the resource
	 * @return an input stream for reading the resource, or <code>null</code> if the resource could not be found
	 */
	public InputStream getResourceAsStream(Class clazz, String name);

	int getScreenHeight();

	int getScreenWidth();

	/**
	 * Returns the TimeZone offset for the Device.
	 * 
	 * @return the TimeZone offset for the Device as a double.
	 * 
	 */
	public double getTimezoneOffset();

	/**
	 * Retrieves the device unique ID of this host.
	 * 
	 * @return the device unique ID string
	 */
	public String getUniqueID();

	/**
	 * Retrieve true to determine that the mobile device has any network connectivity.
	 * 
	 * @return returns is a network connection (Wifi or Cellular) is available
	 */
	public boolean hasNetwork();

	/**
	 * Determine whether the host has a current network connection.
	 * 
	 * @return <code>true</code> if the host has a current network connection
	 */
	public boolean hasNetworkConnection();

	/**
	 * Returns true when a connection is allowed, otherwise false.
	 */
	public boolean isConnectionAllowed();

	boolean isDebugBuild();

	/**
	 * Returns true when an exit is allowed, otherwise false.
	 */
	public boolean isExitAllowed();

	/**
	 * Determine whether the current network connection is fast (e.g. Wi-Fi).
	 * 
	 * @return <code>true</code> if the current network connection is considered fast
	 */
	public boolean isFastConnection();

	boolean isFromStore();

	/**
	 * Application.log never checks this, so logImpl and the listeners run on whichever thread
	 * logs.
	 */
	boolean isUIThreadSafe();

	/**
	 * Invoked each time the {@link Application#log(int, String, Throwable)} method is invoked to provide
	 * platform-specific logging behaviour; e.g. file logging on native platforms.
	 * 
	 * @param severity
	 *            the severity of the log entry
	 * @param message
	 *            the log entry message
	 * @param throwable
	 *            the throwable underlying the exception
	 */
	public void logImpl(int severity, String message, Throwable throwable);

	/**
	 * Modifies the provided URL to a format more suitable for the underlying platform.
	 * 
	 * @param url
	 * @return the modified URL, or the same URL without modification
	 */
	public String modifyURL(String url);

	boolean needsHttpSleep();

	/**
	 * Sends a log report for the supplied throwable.
	 * 
	 * @param throwable
	 */
	public void sendLogReport(Throwable throwable);

	/**
	 * Sets the host's current logging level.
	 * 
	 * @param level
	 */
	void setLoggingLevelImpl(int level);
}
