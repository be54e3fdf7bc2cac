package uk.co.dralaza.mobile.workmobile.android.logging;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.dataaccess.DateTime;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.PermissionManager;

/**
 * <p>Class design for managing the forming, and sending, of email reports to a specific
 * address.
 *</p>
 */
public class EmailReporter {
	/**
	 * Maximum number of log lines included in the log dump.
	 */
	private static final int			LOG_DUMP_MAX_LINES = 1000;

	/**
	 * Addresses to which the email reports should be sent.
	 */
	private final String[]				toAddresses;

	/**
	 * The URL of the gateway to which the mobile device is connected.
	 */
	private final String				gatewayUrl;

	/**
	 * The platform on which the crash occured.
	 */
	private final String				platformName;

	/**
	 * The application's version number.
	 */
	private final String				appVersion;

	/**
	 * The username of the mobile user who experienced an issue.
	 */
	private final String				mobileUsername;

	/**
	 * Instantiates and initialises the instance.
	 * @param toAddress The address to send the message to.
	 * @param gatewayUrl The URL of the gateway the user is connected to.
	 * @param platformName The platform on which the issue occured.
	 * @param appVersion The application version number.
	 * @param mobileUsername The username of the mobile user who experienced an issue.
	 */
	public EmailReporter(final String toAddress, final String gatewayUrl,
						 final String platformName, final String appVersion,
						 final String mobileUsername) {
		new PermissionManager();
		// Wrapped in an array because Intent.EXTRA_EMAIL takes a String array.
		toAddresses = new String[]{toAddress};
		this.gatewayUrl = gatewayUrl;
		this.platformName = platformName;
		this.appVersion = appVersion;
		this.mobileUsername = mobileUsername;
	}

	/**
	 * Appends the header, containing information about the application and the user.
	 * @param text The text to add the header to.
	 */
	private void appendHeader(final StringBuilder text) {
		text.append("Gateway: ");
		text.append(gatewayUrl);
		text.append('\n');
		text.append("Platform: ");
		text.append(platformName);
		text.append('\n');
		text.append("Application version: ");
		text.append(appVersion);
		text.append('\n');
		text.append("Mobile username: ");
		text.append(mobileUsername);
		text.append('\n');
		text.append("GMT timestamp: ");
		text.append(new DateTime().toGMTString());
		text.append('\n');
		text.append('\n');
	}

	/**
	 * Creates a log dump file.
	 * @return The URI of the file containing the log dump, or null on failure.
	 */
	private Uri createLogDump(Context context) {
		try {
			// A fixed name, overwritten on each report because the writer does not append.
			File file = new File(context.getFilesDir(), "logdump.txt");
			BufferedWriter writer = new BufferedWriter(new FileWriter(file, false));
			try {
				writer.append(getLogDump());
			} finally {
				writer.close();
			}
			// API 22 and below use a plain file Uri. Newer versions go through FileProvider, with
			// the package name as the authority, so a provider with that authority must cover the
			// app's files directory.
			if (Build.VERSION.SDK_INT <= 22) {
				return Uri.fromFile(file);
			} else {
				return FileProvider.getUriForFile(ApplicationWrapper.instance.getMainActivity().getApplicationContext(), ApplicationWrapper.instance.getMainActivity().getApplicationContext().getPackageName(), file);
			}
		} catch (Exception e) {
			Application.log(900, "Failed to create log dump file for email report.", e);
			return null;
		}
	}

	/**
	 * Retrieves the log dump.
	 * @return The log dump.
	 */
	private String getLogDump() {

		final StringBuilder log = new StringBuilder();

		try {
			// -d dumps the buffer and exits, so the read loop ends. -t limits the dump to the last
			// LOG_DUMP_MAX_LINES lines.
			final Process process = Runtime.getRuntime().exec(
					"logcat -t " + LOG_DUMP_MAX_LINES + " -d");
			try {
				final BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(process.getInputStream()));
				try {
					String line;
					while ((line = bufferedReader.readLine()) != null) {
						log.append(line);
						log.append('\n');
					}
				} finally {
					bufferedReader.close();
				}
			} finally {
				process.destroy();
			}
		} catch (IOException e1) {
			final String stack = getStackTrace(e1);
			log.append("Failed to get log. Stack trace:\n");
			log.append(stack);
		}

		return log.toString();
	}

	/**
	 * Converts a throwable's stack trace to string and returns the result.
	 * @param t The throwable whose stack trace should be retrieved.
	 * @return The stack trace.
	 */
	private static String getStackTrace(final Throwable t) {
		final StringWriter writer = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(writer);
		t.printStackTrace(printWriter);

		return writer.toString();
	}

	/**
	 * Attempts to start an activity to select and launch the users's native mail client.
	 * @param intent The intent that should be used to start the activity.
	 * @param context The context from which the activity should be launched.
	 */
	private void startEmailActivity(final Intent intent, final Context context) {
		try {
			context.startActivity(intent);
			
			// Shown as soon as the chooser starts, not after the mail is actually sent.
			Toast.makeText(context, Application.getText("APP_MAIL_SEND"), Toast.LENGTH_SHORT).show();
		} catch (final ActivityNotFoundException anfe) {
			Application.log(
					900,
					"User tried to send error report email, but no email cilent installed!",
					anfe);
			Toast.makeText(context, Application.getText("APP_MAIL_CLIENT_NOT_FOUND"),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sends an email message to the designated address.
	 * @param subject The subject of the email.
	 * @param error The exception that caused the crash. This can be null if the user manually chooses to send a report.
	 * @param logFiles The collection of files to attach to the email. This can be null if the user manually chooses to send a report.
	 * @param context When sending an email report, the context from which the email should be sent.
	 */
	public void mailReport(final String subject, final Throwable error,
						   final Collection<File> logFiles,
						   final Context context) {

		// SEND_MULTIPLE is used because EXTRA_STREAM is always given as a list, even when it holds
		// one Uri or none.
		final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, toAddresses);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

		final StringBuilder bodyText = new StringBuilder();

		appendHeader(bodyText);
		Collection<Uri> files;
		if (error != null) {
			bodyText.append("Stack trace:\n");
			final String stack = getStackTrace(error);
			bodyText.append(stack);
			bodyText.append('\n');
			bodyText.append('\n');
		}
		
		// Both branches build an ArrayList, which keeps the list writable for the dump Uri and
		// makes the cast to ArrayList valid.
		if (logFiles == null) {
			files = new ArrayList<>();
		} else {
			String packageName = context.getPackageName();
			files = new ArrayList<>(logFiles.size());
			for (File fileInfo : logFiles) {
				// Each log file must sit under a path the provider exposes; otherwise
				// getUriForFile throws IllegalArgumentException, which is not caught here.
				files.add(FileProvider.getUriForFile(context, packageName, fileInfo));
			}
		}
		Uri logFile = createLogDump(context);
		if (logFile != null) {
			files.add(logFile);
		}

		// Read and write access is granted directly to every app able to handle the intent, as
		// well as through the intent flags, so whichever mail app is picked from the chooser can
		// open the attachments. Matching here depends only on action and type, which are set
		// above.
		final PackageManager pm = context.getPackageManager();
		final List <ResolveInfo> activities = pm.queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
		for (final ResolveInfo activity : activities) { for (final Uri file : files) {
			context.grantUriPermission(activity.activityInfo.packageName, file, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} }

		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>)files);
		emailIntent.putExtra(Intent.EXTRA_TEXT, bodyText.toString());
		emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);


		final Intent chooserIntent = Intent.createChooser(emailIntent,
				Application.getText("APP_MAIL_SEND"));

		startEmailActivity(chooserIntent, context);
	}

	/**
	 * Sends an email message to the designated address that only contains the body text requested.
	 * @param subject The subject of the email.
	 * @param body The body of the message.
	 * @param context The context from which the email should be sent.
	 */
	public void mailReportBodyOnly(final String subject, final String body,
								   final Context context) {
		// No attachments are added, so no Uri grants are needed.
		final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, toAddresses);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);

		final Intent chooserIntent = Intent.createChooser(emailIntent,
				Application.getText("APP_MAIL_SEND"));

		startEmailActivity(chooserIntent, context);
	}
}
