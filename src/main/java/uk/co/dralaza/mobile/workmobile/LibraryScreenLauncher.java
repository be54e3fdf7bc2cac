/*
 * Opens the documents page with no form when this launcher is launched.
 */
package uk.co.dralaza.mobile.workmobile;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.ui.CustomScreenLauncher;

public final class LibraryScreenLauncher extends CustomScreenLauncher {
	@Override
	protected void onLaunch() {
		Application.getDisplayManager().openDocumentsPage(null);
	}
}
