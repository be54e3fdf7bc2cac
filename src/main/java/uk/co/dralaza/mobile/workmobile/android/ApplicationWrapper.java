/*
 * Adapts the Android runtime to the shared application core. The single instance is the
 * ApplicationHost through which the WorkMobile singleton reaches device details, logging, network
 * state, screen size and error reporting. The first MainActivity passed to setMainActivity
 * triggers a one-time start-up: it detects the platform, fills Action's static device fields,
 * builds the display manager, time zone and file logger, wires platform services into WorkMobile,
 * installs any configured encryption provider, and finally starts WorkMobile. Later activities
 * only take over from the previous one. Log output is filtered by logLevel, and log reports are
 * emailed on the UI thread.
 */
package uk.co.dralaza.mobile.workmobile.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.iid.InstanceID;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

import javax.microedition.rms.RecordStore;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.application.ApplicationHost;
import uk.co.dralaza.mobile.crypto.CryptographicProvider;
import uk.co.dralaza.mobile.dataaccess.Guid;
import uk.co.dralaza.mobile.dataaccess.impl.RMSPersistenceHelper;
import uk.co.dralaza.mobile.ui.CustomScreenLauncher;
import uk.co.dralaza.mobile.ui.TextHelper;
import uk.co.dralaza.mobile.workmobile.BrandingManager;
import uk.co.dralaza.mobile.workmobile.CustomScreen;
import uk.co.dralaza.mobile.workmobile.LibraryScreenLauncher;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.android.location.LocationManager;
import uk.co.dralaza.mobile.workmobile.android.logging.EmailReporter;
import uk.co.dralaza.mobile.workmobile.android.logging.FileLogger;
import uk.co.dralaza.mobile.workmobile.rpc.Action;
import uk.co.dralaza.mobile.workmobile.rpc.android.Service;
import uk.co.dralaza.mobile.workmobile.ui.android.AndroidMediaManager;
import uk.co.dralaza.mobile.workmobile.ui.android.BlackBerryMediaManager;
import uk.co.dralaza.mobile.workmobile.ui.android.DisplayManager;
import uk.co.dralaza.mobile.workmobile.ui.android.TimeZone;
import uk.co.dralaza.mobile.workmobile.ui.android.WMBackupDialogAnd;
import uk.co.dralaza.mobile.workmobile.ui.android.WMRegexAnd;
import uk.co.dralaza.mobile.workmobile.ui.android.WMRestoreDialogAnd;

public class ApplicationWrapper implements ApplicationHost {

    /**
     * Assigned by the constructor, so it refers to the most recently constructed wrapper and is
     * null before any construction.
     */
    public static ApplicationWrapper instance;
    /**
     * After initWM this holds the chosen text root rather than the application label, and an empty
     * string for labels that match no case.
     */
    private static String appName;
    private final WorkMobileApplication app;
    private MainActivity mainActivity;
    private DisplayManager displayManager;
    private boolean isBlackBerry;
    /**
     * Threshold for logImpl: with the default of 900, only levels 900 and 1000 reach logcat. The
     * same starting value is handed to the FileLogger, and setLoggingLevelImpl replaces it here.
     */
    private int logLevel = 900;
    /**
     * A set, so adding the same listener twice keeps one entry, and a single removal clears it.
     */
    private final HashSet<ActivityResultListener> activityResultListeners = new HashSet<>();
    /**
     * Stays null until initWM reads the package versionName, and remains null if that lookup
     * fails.
     */
    private String versionString;
    private FileLogger fileLogger;
    private TimeZone timeZone;
    private WorkMobile wmInstance;

    /**
     * Besides publishing this object as the static instance, registers the launcher used for the
     * full-library custom screen.
     */
    ApplicationWrapper(WorkMobileApplication application) {
        app = application;
        instance = this;
        CustomScreenLauncher.add(CustomScreen.FULL_LIBRARY, new LibraryScreenLauncher());

    }

    public static ApplicationWrapper getAppInstance() {
        return instance;
    }

    /**
     * Uses the label resource when one is set; a labelRes of 0 means the label was given as
     * literal text, so nonLocalizedLabel is read instead.
     */
    private static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context
                .getString(stringId);
    }

    /**
     * Must run after isBlackBerry is set, because platformBuild comes from getPlatformBuildName.
     * deviceDetails takes the form manufacturer;model;device/display/android;id;brand.
     */
    private void initAction() {
        Action.platformBuild = getPlatformBuildName();
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(Build.MANUFACTURER);
        stringBuffer.append(";" + Build.MODEL);
        stringBuffer.append(";" + Build.DEVICE);
        stringBuffer.append("/" + Build.DISPLAY);
        stringBuffer.append("/android");
        stringBuffer.append(";" + Build.ID);
        stringBuffer.append(";" + Build.BRAND);
        Action.deviceDetails = stringBuffer.toString();
        Action.deviceLocale = getDeviceLocale();
        // This numeric versionCode is later replaced in initWM by the versionName string.
        try {
            Action.clientVersion = Integer.toString(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException pnne) {
            // Should never get here as we'll be the app.
        }
    }

    /**
     * The configured value is a class name, instantiated through its no-argument constructor; when
     * nothing is configured, the current provider is left as it is. Any failure, such as an
     * unknown class, no accessible constructor or the wrong type, is logged at level 1000 and
     * rethrown as a RuntimeException, which stops oneOffInit before wmInstance.start().
     */
    private void initEncryption() {
        String configuredEncryptionProvider = Application.getConfig("ENCRYPTION_PROVIDER");
        if (configuredEncryptionProvider != null) {
            try {
                Application.setCryptographicProvider(
                        (CryptographicProvider) Class.forName(configuredEncryptionProvider)
                                .newInstance());
            } catch (Exception e) {
                Application.log(1000, "Required encryption not available.", e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Wires platform services into the WorkMobile singleton, then loads its text and sets the
     * version details. It needs isBlackBerry, displayManager, timeZone and mainActivity to be set
     * already, as oneOffInit arranges.
     */
    private void initWM() {
        wmInstance = WorkMobile.getApplication();
        wmInstance.setHost(this);
        wmInstance.setDisplayManager(displayManager);
        wmInstance.setTimeZoneObject(timeZone);
        wmInstance.setRegex(new WMRegexAnd());
        wmInstance.setRestore(new WMRestoreDialogAnd(this));
        wmInstance.setBackup(new WMBackupDialogAnd(this));
        // Need to choose between AndroidMediaManager and BlackBerryMediaManager, depending on
        // whether we're running under Android or BlackBerry (respectively).
        AndroidMediaManager mediaManager;
        // Both managers use the shared RMSPersistenceHelper instance, and the chosen one is also
        // handed to the branding manager, so branding reads media through the same manager.
        if (this.isBlackBerry()) {
            mediaManager = new BlackBerryMediaManager(RMSPersistenceHelper.getInstance());
        } else {
            mediaManager = new AndroidMediaManager(RMSPersistenceHelper.getInstance());
        }
        wmInstance.setMediaManager(mediaManager);
        BrandingManager brandingManager =
                new uk.co.dralaza.mobile.workmobile.ui.android.BrandingManager(this, mediaManager);
        wmInstance.setBrandingManager(brandingManager);
        wmInstance.setMediaService(new Service());
        Locale defaultLocale = app.getResources().getConfiguration().locale;
        wmInstance.setLocale(defaultLocale.getLanguage(), defaultLocale.getCountry());
        try {
            // Select the text file to load from the application name.
            appName = this.getApplicationName(this.getMainActivity());
            String contextRoot = "";
            if (appName.equals("WorkMobile")) {
                contextRoot = "wm";
            } else if (appName.equals("Field")) {
                contextRoot = "rlb";
            } else if (appName.equals("Field i2020")) {
                contextRoot = "rlb";
            } else if (appName.equals("Carefree")) {
                contextRoot = "cfree";
            } else if (appName.equals("MobileForms")) {
                contextRoot = "altech";
            } else if (appName.equals("SiteDatum")) {
                contextRoot = "sitedatum";
            } else if (appName.equals("Premex")) {
                contextRoot = "premex";
            }
            appName = contextRoot;
            wmInstance.loadText(contextRoot);

        } catch (Exception e) {
            // The text is required to run, so any failure to load it ends the process with status
            // -1.
            Application.log(1000, "MTF missing or corrupt.", e);
            System.exit(-1);
        }
        // Get the versions name from "the package", to set as the client version,
        // as used by the RPC service and to pass into the application details object.
        try {
            // Overwrites the versionCode set by initAction, so from here on Action.clientVersion
            // holds the versionName. A failed lookup leaves versionString null and skips
            // setApplicationDetails.
            Action.clientVersion = versionString = app
                    .getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
            wmInstance.setApplicationDetails(
                    brandingManager.getBrandedText(BrandingManager.TEXT_PRODUCT_NAME),
                    brandingManager.getBrandedText(BrandingManager.TEXT_VENDOR),
                    versionString);
        } catch (PackageManager.NameNotFoundException pnne) {
            Application.log(1000, "Failed to get PackageInfo", pnne);
        }
        wmInstance.setLocationManager(new LocationManager(this));
    }

    /**
     * Runs once, from the first setMainActivity call, which has already stored mainActivity so the
     * logger can use its files directory. The steps are ordered by dependency: platform detection
     * comes before initAction and initWM, the logger is registered before initWM so its messages
     * are captured, and start runs only after encryption is in place.
     */
    private void oneOffInit() {
        app.setTheme(R.style.Theme_WorkMobile);
        String release = Build.VERSION.RELEASE;
        // Only a BlackBerry brand on a release below 5 counts. Release "4.3" keeps the flag and
        // "5.1" clears it, while a release such as "4.4.2" fails to parse, so the brand test alone
        // decides.
        isBlackBerry = Build.BRAND.toLowerCase().contains("blackberry");
        try {
            double version = Double.parseDouble(release);
            if (version >= 5) {
                isBlackBerry = false;
            }
        } catch (Exception e) {
        }

        String device = Build.DEVICE;
        String version = Build.VERSION.RELEASE;
        RecordStore.setContext(app);
        initAction();
        displayManager = new DisplayManager(this);
        timeZone = new TimeZone(this);

        fileLogger = new FileLogger(1000,
                16, logLevel, mainActivity.getFilesDir().getPath());
        Application.addLogListener(fileLogger);
        initWM();
        initEncryption();
        wmInstance.start();
    }

    /**
     * Read-only view over the live set, so later additions and removals show through it.
     */
    public final Collection<ActivityResultListener> activityResultListeners() {
        return Collections.unmodifiableCollection(activityResultListeners);
    }

    public final void addActivityResultListener(ActivityResultListener activityResultListener) {
        activityResultListeners.add(activityResultListener);
    }

    public boolean canSendLogReport() {
        return !isBlackBerry;
    }

    /**
     * The first call, when no activity was held, runs oneOffInit. Each later call tells the
     * display manager about the change and lets the new activity take over state from the old one.
     */
    void setMainActivity(MainActivity mainActivity) {
        MainActivity oldActivity = this.mainActivity;
        this.mainActivity = mainActivity;
        if (oldActivity == null) {
            // First run.
            oneOffInit();
        } else {
            displayManager.onMainActivityChanged();
            this.mainActivity.takeOverFrom(oldActivity);
        }
    }

    /**
     * Flag 0 is Base64.DEFAULT, which decodes padded standard Base64.
     */
    public byte[] decodeBase64(String string) {
        return Base64.decode(string, 0);
    }

    public void deleteVideoFile(String directory, String filename) {
        File file = new File(directory, filename);
        if (file.exists())
            file.delete();
    }

    /**
     * Flag 0 is Base64.DEFAULT, so the output is padded and wrapped with line breaks.
     */
    public String encodeBase64(byte[] binary) {
        return Base64.encodeToString(binary, 0);
    }

    /**
     * The file logger is detached before it is closed, so no further messages are written to it;
     * then the activity is finished and the process ends with status 0.
     */
    public void exit() {
        Application.removeLogListener(fileLogger);
        fileLogger.close();
        getMainActivity().finish();
        System.runFinalization();
        System.exit(0);
    }

    public android.app.Application getApplication() {
        return this.app;
    }

    public String getDeviceID() {

        String deviceId = "";

        TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        if (ContextCompat.checkSelfPermission(app.getApplicationContext(), "android.permission.READ_PHONE_STATE")
                != PackageManager.PERMISSION_GRANTED) {

            Application.log(800, "Permission grnated from ApplicationWrapper");
        }

        // The ID comes from the Google Play services InstanceID; when that gives null or an empty
        // string, a new Guid string is returned instead.
        deviceId = InstanceID.getInstance(app.getApplicationContext()).getId();

        if (deviceId == null || deviceId.length() <= 0) {
            deviceId = new Guid().toString();
        }
        return deviceId;
    }

    /**
     * Joins language and country with a dash, for example "en-GB"; a locale without a country
     * yields "en-".
     */
    public String getDeviceLocale() {
        Locale deviceLocale = app.getResources().getConfiguration().locale;
        return deviceLocale.getLanguage() + "-" + deviceLocale.getCountry();
    }

    public DisplayManager getDisplayManager() {
        return this.displayManager;
    }

    public MainActivity getMainActivity() {
        return this.mainActivity;
    }

    /**
     * Supplies built-in defaults for the gateway, media upload and media download URL options; any
     * other key gets an empty string.
     */
    public String getOptionDefault(String key) {
        // Return web URLs for production servers (can be over-ridden by user setting).
        if (key.equals("esay-gateway-url"))
            return BuildConfiguration.GATEWAY_SERVER_URL;
        // Return media manager upload and downloader locations.
        if (key.equals("esay-media-upload-url"))
            return BuildConfiguration.MEDIA_UPLOAD_URL;
        if (key.equals("esay-media-download-url"))
            return BuildConfiguration.MEDIA_DOWNLOAD_URL;
        return "";
    }

    public final String getPlatformBuildName() {
        return isBlackBerry ? "blackberry" : "android";
    }

    /**
     * For example, "android " followed by Build.ID, or "blackberry " followed by it when the
     * BlackBerry flag is set.
     */
    public String getPlatformName() {
        return getPlatformBuildName() + " " + Build.ID;
    }

    public InputStream getResourceAsStream(Class class1, String string) {
        return class1.getResourceAsStream(string);
    }

    /**
     * Needs mainActivity, so it works only after setMainActivity has been called; the same holds
     * for getScreenWidth.
     */
    public int getScreenHeight() {
        return getMainActivity().getWindowManager().getDefaultDisplay().getHeight();
    }

    public int getScreenWidth() {
        return getMainActivity().getWindowManager().getDefaultDisplay().getWidth();
    }

    public double getTimezoneOffset() {
        return 0.0;
    }

    public String getUniqueID() {
        return Settings.System.getString(app
                        .getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public final String getVersionString() {
        return versionString;
    }

    public WorkMobile getWmInstance() {
        return this.wmInstance;
    }

    /**
     * Only networks typed WIFI or MOBILE count; a connected network of any other type leaves the
     * result false.
     */
    public boolean hasNetwork() {

        boolean wifiAvailable = false;
        boolean mobileAvailable = false;

        ConnectivityManager connectivityManager =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
        for (NetworkInfo info : networkInfo) {
            if (info.getTypeName().equalsIgnoreCase("WIFI")) {
                if (info.isConnected())
                    wifiAvailable = true;
            }
            if (info.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (info.isConnected())
                    mobileAvailable = true;
            }
        }
        return wifiAvailable || mobileAvailable;
    }

    /**
     * Applies the same connected WIFI or MOBILE test as hasNetwork.
     */
    public boolean hasNetworkConnection() {
        boolean wifiAvailable = false;
        boolean mobileAvailable = false;
        ConnectivityManager connectivityManager =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
        for (NetworkInfo info : networkInfo) {
            if (info.getTypeName().equalsIgnoreCase("WIFI")) {
                if (info.isConnected())
                    wifiAvailable = true;
            }
            if (info.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (info.isConnected())
                    mobileAvailable = true;
            }
        }
        return wifiAvailable || mobileAvailable;
    }

    public boolean isBlackBerry() {
        return isBlackBerry;
    }

    public boolean isConnectionAllowed() {
        return true;
    }

    /**
     * Checks the device firmware's Build.TAGS, not this app's build type.
     */
    public boolean isDebugBuild() {
        return Build.TAGS.contains("debug");
    }

    public boolean isExitAllowed() {
        return !isBlackBerry;
    }

    /**
     * True for Wi-Fi or for any link that Connectivity judges fast; the activity is resolved
     * through Application.getHost() rather than through this object.
     */
    public boolean isFastConnection() {
        ApplicationWrapper thiz = (ApplicationWrapper) (Application.getHost());
        boolean connectedToWifi = Connectivity.isConnectedWifi(thiz.getMainActivity());
        boolean connectedToMobile = Connectivity.isConnectedMobile(thiz.getMainActivity());
        boolean connectedToFastLink = Connectivity.isConnectedFast(thiz.getMainActivity());

        return connectedToWifi || connectedToFastLink;
    }

    public boolean isFromStore() {
        Context context = this.getApplication();
        // Installed from a store if an installer package name is recorded.
        boolean isFromAndroidStore = context.getPackageManager()
                .getInstallerPackageName(context.getPackageName()) != null;
        return isFromAndroidStore;
    }

    public final boolean isUIThreadSafe() {
        return true;
    }

    /**
     * Messages below logLevel are dropped. At or above it, levels 300, 400, 500 and 700 go to
     * Log.v, 800 to Log.i, 900 to Log.w and 1000 to Log.e, all under the tag WMLog, and any other
     * level, such as 950, prints nothing. With logLevel 900, a level-800 message is dropped and a
     * level-1000 one is logged as an error.
     */
    public void logImpl(int traceLevel, String message, Throwable throwable) {
        if (traceLevel >= logLevel) {
            switch (traceLevel) {
                case 300:
                case 400:
                case 500:
                case 700:
                    if (throwable != null) {
                        Log.v("WMLog", message, throwable);
                    } else {
                        Log.v("WMLog", message);
                    }
                    break;
                case 800:
                    if (throwable != null) {
                        Log.i("WMLog", message, throwable);
                    } else {
                        Log.i("WMLog", message);
                    }
                    break;
                case 900:
                    if (throwable != null) {
                        Log.w("WMLog", message, throwable);
                    } else {
                        Log.w("WMLog", message);
                    }
                    break;
                case 1000:
                    if (throwable != null) {
                        Log.e("WMLog", message, throwable);
                    } else {
                        Log.e("WMLog", message);
                    }
                    break;
            }
        }
    }

    public String modifyURL(String theURL) {
        return theURL;
    }

    public final boolean needsHttpSleep() {
        return false;
    }

    public final void removeActivityResultListener(ActivityResultListener activityResultListener) {
        activityResultListeners.remove(activityResultListener);
    }

    /**
     * Builds the report email on the UI thread, running at once when already on it and queuing
     * through the display manager otherwise. The subject is the APP_MAIL_ERROR_REPORT_SUBJECT text
     * formatted with the branded product name, and the file logger's files go with the report. Any
     * exception is logged at level 1000, and a short toast tells the user that sending failed.
     */
    public void sendLogReport(final Throwable throwable) {
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    BrandingManager brandingManager = wmInstance.getBrandingManager();
                    EmailReporter emailReporter = new EmailReporter(
                            Application.getText("LOG_EMAIL"),
                            wmInstance.getGatewayURL(), getPlatformName(),
                            getVersionString(), wmInstance.getMobileUsername());

                    emailReporter.mailReport
                            (TextHelper
                                            .formatMessage
                                                    (Application.getText("APP_MAIL_ERROR_REPORT_SUBJECT"),
                                                            brandingManager
                                                                    .getBrandedText
                                                                            (BrandingManager.TEXT_PRODUCT_NAME)),
                                    throwable, fileLogger.getLogFiles(), mainActivity);
                } catch (Exception exception) {
                    Application.log(1000, "Failed to init log report email.",
                            exception);
                    Toast.makeText(mainActivity, Application.getText("APP_MAIL_SEND_FAILED"),
                            Toast.LENGTH_SHORT).show();
                }
            }
        };
        if (Application.getDisplayManager().isUIThread())
            runnable.run();
        else
            Application.getDisplayManager().runUITask(runnable);
    }

    /**
     * Follows the same flow as sendLogReport, but instead of passing files, the body carries each
     * existing log file's text under a "Log File <name>" header, followed by a blank line.
     */
    public void sendLogReport_EXPERIMENT(final Throwable throwable) {
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    BrandingManager brandingManager = wmInstance.getBrandingManager();
                    EmailReporter emailReporter = new EmailReporter(
                            Application.getText("LOG_EMAIL"),
                            wmInstance.getGatewayURL(), getPlatformName(),
                            getVersionString(), wmInstance.getMobileUsername());
                    StringBuilder logFilesAsAttachment = new StringBuilder();
                    for (File libraryThumbnailFile : fileLogger.getLogFiles()) {
                        FileInputStream fis = null;
                        if (libraryThumbnailFile.exists()) {
                            try {
                                fis = new FileInputStream(libraryThumbnailFile);
                                byte[] b = new byte[fis.available()];
                                fis.read(b);
                                logFilesAsAttachment.append("Log File " +
                                        libraryThumbnailFile.getName() + "\n");
                                logFilesAsAttachment.append(new String(b));
                                logFilesAsAttachment.append("\n\n");
                            } catch (Exception ioe) {
                                // Skip log files that cannot be read.
                            } finally {
                                if (fis != null) {
                                    fis.close();
                                }
                            }
                        }
                    }

                    emailReporter.mailReportBodyOnly(TextHelper
                                    .formatMessage
                                            (Application.getText("APP_MAIL_ERROR_REPORT_SUBJECT"),
                                                    brandingManager
                                                            .getBrandedText
                                                                    (BrandingManager.TEXT_PRODUCT_NAME)),
                            logFilesAsAttachment.toString(), mainActivity);
                } catch (Exception exception) {
                    Application.log(1000, "Failed to init log report email.",
                            exception);
                    Toast.makeText(mainActivity, Application.getText("APP_MAIL_SEND_FAILED"),
                            Toast.LENGTH_SHORT).show();
                }
            }
        };
        if (Application.getDisplayManager().isUIThread())
            runnable.run();
        else
            Application.getDisplayManager().runUITask(runnable);
    }

    /**
     * Affects only later logImpl calls, which compare each message level against this value.
     */
    public void setLoggingLevelImpl(int traceLevel) {
        logLevel = traceLevel;
    }


}
