/*
 * Sends the user's credentials and device id and records what the logon reply returns. As reply
 * elements arrive, startElement captures the access token, the build version, branding settings,
 * per-feature enabled flags and the user's details. Names, email, mobile number and auto-logout
 * settings are static, so they are shared application-wide and overwritten by each logon. Token,
 * user id, branding and profile attributes belong to the instance. The Logon element also pushes
 * background-upload, sent-folder and backup settings into WMSyncManager and WorkMobile as side
 * effects.
 */
package uk.co.dralaza.mobile.workmobile.rpc;

import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.workmobile.WMSyncManager;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.xml.Attributes;
import uk.co.dralaza.mobile.xml.Utils;

public final class LogonAction extends Action {

    public static final int PROFILE_ID_JOBS = 100;
    public static final int PROFILE_ID_MESSAGING = 101;

    /**
     * Static and written only when a Logon element is parsed; the static getters return the values
     * from the latest logon.
     */
    private static boolean autoLogout;
    private static int autoLogoutDuration;
    public static boolean backupSupported;
    /**
     * Starts empty and is reset to empty whenever a Logon element lacks MobileNumber.
     */
    private static String mobileNumber = "";
    private static String emailAddress;
    private static String firstName;
    private static String surname;
    public static boolean sentFolderEnabled;

    /**
     * One Branding_Setting element's Type and Value; the private constructor means only
     * LogonAction creates them.
     */
    public static class BrandingSetting {

        public final int type;
        public final String value;

        private BrandingSetting(final int type, final String value) {
            this.type = type;
            this.value = value;
        }
    }

    public static int getAutoLogoutDuration() {
        return autoLogoutDuration;
    }

    public static String getEmailAddress() {
        return emailAddress;
    }

    public static String getFirstName() {
        return firstName;
    }

    public static String getMobileNumber() {
        return mobileNumber;
    }

    public static String getSurname() {
        return surname;
    }

    public static boolean isAutoLogout() {
        return autoLogout;
    }

    private final Vector brandingSettings = new Vector();
    /**
     * Maps an Integer feature id to a Boolean enabled flag; a repeated id overwrites the earlier
     * entry.
     */
    private final Hashtable profileAttributes = new Hashtable();

    private String password;
    private String token;
    private String username;
    private String deviceID;
    private int mobileUserId;
    private String currentVersion;

    public LogonAction(final String username, final String password, final String deviceID) {
        this.username = username;
        this.password = password;
        this.deviceID = deviceID;
    }

    @Override
    protected String getActionData() {
        return "<Logon UserName='"
                + Utils.encode(username)
                + "' Password='"
                + Utils.encode(password)
                + "' DeviceId='"
                + Utils.encode(deviceID)
                + "' />\n";
    }

    @Override
    protected String getMethodName() {
        return "logon";
    }

    public String getAccessToken() {
        return token;
    }

    public Vector getBrandingSettings() {
        return brandingSettings;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public int getMobileUserId() {
        return mobileUserId;
    }

    public Hashtable getProfileAttributes() {
        return profileAttributes;
    }

    @Override
    public void startElement(final String tagName, final Attributes attrs) {
        if (tagName.equalsIgnoreCase("Authentication")) {
            token = attrs.getValue("AccessToken");
        } else if (tagName.equalsIgnoreCase("Branding_Setting")) {
            brandingSettings.addElement(new BrandingSetting(attrs
                    .getInt("Type"), attrs.getValue("Value")));
        } else if (tagName.equalsIgnoreCase("tProfileAttribute")) {
            // Integer.valueOf throws NumberFormatException for a missing or non-numeric id, and
            // that exception is not caught here.
            profileAttributes.put(Integer.valueOf(attrs.getValue("WorkMobileFeatureId")), new Boolean(attrs.getBoolean("Enabled")));
        } else if (tagName.equalsIgnoreCase("Gateway")) {
            currentVersion = attrs.getValue("BuildVersion");
        } else if (tagName.equalsIgnoreCase("Logon")) {
            mobileUserId = attrs.getInt("UserId");
            firstName = attrs.getValue("FirstName");
            surname = attrs.getValue("Surname");
            emailAddress = attrs.getValue("EmailAddress");
            autoLogout = attrs.getBoolean("AutoLogout");
            autoLogoutDuration = attrs.getInt("AutoLogoutDuration");
            if (attrs.hasKey("MobileNumber")) {
                mobileNumber = attrs.getValue("MobileNumber");
            } else {
                mobileNumber = "";
            }

            /*
             * Check if there is a "BackgroundUploadEnabled" tag given in the login request, and setup the necessary flags.
             */

            try {
                // Any failure, such as a non-numeric interval, turns background upload off with a
                // zero attempt time.
                final String bgSyncEnabled = attrs.getValue("BackgroundUploadEnabled");
                final String bgSyncDuration = attrs.getValue("BackgroundUploadInterval");
                if (null != bgSyncEnabled && bgSyncEnabled.equalsIgnoreCase("true")) {
                    int intBgSyncDuration = Integer.parseInt(bgSyncDuration);
                    if (intBgSyncDuration == 0) {
                        WMSyncManager.backgroundUploadSupported = false;
                    } else {
                        WMSyncManager.backgroundUploadSupported = true;
                        // The interval is in minutes and is stored in seconds: 15 becomes 900. An
                        // interval of 0 disables upload but leaves the previous attempt time in
                        // place.
                        WMSyncManager.backgroundUploadAttemptTimeSecs = intBgSyncDuration * 60;
                    }
                } else {
                    WMSyncManager.backgroundUploadSupported = false;
                    WMSyncManager.backgroundUploadAttemptTimeSecs = 0;
                }
            } catch (final Exception ignore) {
                WMSyncManager.backgroundUploadSupported = false;
                WMSyncManager.backgroundUploadAttemptTimeSecs = 0;
            }

            // Set the sent folder duration period.
            int sentItemDuration = (attrs.hasKey("SentItemDuration")) ? attrs.getInt("SentItemDuration") : -1;
            // A missing or zero duration is passed on as -1, while 7 is passed as 7.
            if (sentItemDuration == 0) {
                sentItemDuration = -1;
            }
            WorkMobile.setSentFolderPeriod(sentItemDuration);

            // Sent items folder support.
            WorkMobile.setSentFolderSupported(false);
            // Sent-folder support was reset to false just above, so a reply without
            // SentFolderEnabled disables it, while the static sentFolderEnabled keeps its previous
            // value.
            if (attrs.hasKey("SentFolderEnabled")) {
                sentFolderEnabled = attrs.getBoolean("SentFolderEnabled");
                WorkMobile.setSentFolderSupported(sentFolderEnabled);
                WorkMobile.setSentFolderSupported(attrs.getBoolean("SentFolderEnabled"));
            }
            // Backup support changes only when the attribute is present; otherwise the previous
            // setting stays.
            if (attrs.hasKey("BackupDeviceData")) {
                backupSupported = attrs.getBoolean("BackupDeviceData");
                WorkMobile.setBackupSupported(backupSupported);
            }
        }
    }

}
