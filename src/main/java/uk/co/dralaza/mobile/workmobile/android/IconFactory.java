/*
 * Maps icon keys to drawable resource ids in one static table that holds two kinds of key: integer
 * command icon numbers and image file names. getIcon looks up an integer key and loads the
 * drawable through the application's resources, so it needs an instance. The static getResourceId
 * looks up a file name and returns only the id. A key missing from the table yields null from
 * getIcon and RESOURCE_ID_NOT_FOUND from getResourceId.
 */
package uk.co.dralaza.mobile.workmobile.android;

import android.app.Application;
import android.graphics.drawable.Drawable;

import java.util.Hashtable;

public class IconFactory {
	public static final int RESOURCE_ID_NOT_FOUND = -1;

	/**
	 * Integer keys are boxed by put, and an Integer never equals a String, so getIcon can only
	 * find the numeric entries and getResourceId only the file-name entries.
	 */
	private static final Hashtable<Object, Integer> ICON_MAPPING = new Hashtable<Object, Integer>();

	static {
	/*
	 * Menu command icons
	 */
		ICON_MAPPING.put(0, R.drawable.menu_back);
		// The numeric keys run from 0 to 31 with no entries for 6 and 24, so getIcon(6) returns
		// null.
		ICON_MAPPING.put(1, R.drawable.menu_logon);
		ICON_MAPPING.put(2, R.drawable.menu_save);
		ICON_MAPPING.put(3, R.drawable.menu_exit);
		ICON_MAPPING.put(4, R.drawable.menu_network_test);
		ICON_MAPPING.put(5, R.drawable.menu_network_test_start);
		ICON_MAPPING.put(7, R.drawable.menu_next);
		ICON_MAPPING.put(8, R.drawable.menu_previous);
		ICON_MAPPING.put(9, R.drawable.menu_help);

		ICON_MAPPING.put(11, R.drawable.menu_reject);
		ICON_MAPPING.put(10, R.drawable.menu_accept);

		ICON_MAPPING.put(12, R.drawable.menu_save_draft);
		ICON_MAPPING.put(13, R.drawable.menu_delete);
		ICON_MAPPING.put(14, R.drawable.menu_ok);
		ICON_MAPPING.put(15, R.drawable.menu_cancel);
		ICON_MAPPING.put(16, R.drawable.menu_form_explorer);
		ICON_MAPPING.put(17, R.drawable.menu_add);
		ICON_MAPPING.put(18, R.drawable.menu_tags);
		ICON_MAPPING.put(19, R.drawable.menu_sort);

		ICON_MAPPING.put(20, R.drawable.menu_view_folders);
		ICON_MAPPING.put(21, R.drawable.menu_view_all);

		ICON_MAPPING.put(22, R.drawable.menu_select_all);
		ICON_MAPPING.put(23, R.drawable.menu_select_none);
		
		ICON_MAPPING.put(25, R.drawable.brush_icon);
		ICON_MAPPING.put(26, R.drawable.annotate_icon);
		ICON_MAPPING.put(27, R.drawable.printer);
		ICON_MAPPING.put(28, R.drawable.copy);

		// Key 29 and the file name "libraryforms.png" both resolve to R.drawable.libraryform.
		ICON_MAPPING.put(29, R.drawable.libraryform);
		ICON_MAPPING.put(30, R.drawable.menu_resend);
		ICON_MAPPING.put(31, R.drawable.menu_status);
		
	/*
	 * Main Screen Icons
	 */
		ICON_MAPPING.put("forms.png",R.drawable.forms); // forms
		ICON_MAPPING.put("inbox.png",R.drawable.inbox); // all mail
		ICON_MAPPING.put("outbox.png",R.drawable.outbox); // outbox
		ICON_MAPPING.put("sync.png",R.drawable.sync); // sync
		ICON_MAPPING.put("drafts.png",R.drawable.drafts); // drafts
		ICON_MAPPING.put("help.png",R.drawable.help); // help
		ICON_MAPPING.put("exit.png",R.drawable.exit); // exit
		ICON_MAPPING.put("sent.png",R.drawable.sent); // sent
		ICON_MAPPING.put("backup.png",R.drawable.backup);
		ICON_MAPPING.put("restore.png",R.drawable.restore);
		ICON_MAPPING.put("form.png",R.drawable.form); // form
		ICON_MAPPING.put("auform.png",R.drawable.auform); // auform
		ICON_MAPPING.put("logonform.png",R.drawable.logonform); // logon form
		ICON_MAPPING.put("aulogonform.png",R.drawable.aulogonform); //  au logon form
		ICON_MAPPING.put("job.png",R.drawable.job); // job
		ICON_MAPPING.put("aujob.png",R.drawable.aujob); // au job
		ICON_MAPPING.put("library.png",R.drawable.library); // library
		ICON_MAPPING.put("libraryforms.png",R.drawable.libraryform); // library forms
		
	}

	private final Application applicationContext;

	public IconFactory(Application applicationContext) {
		this.applicationContext = applicationContext;
	}

	/**
	 * Only an exact, case-sensitive name such as "inbox.png" is found; null or an unknown name
	 * gives -1.
	 */
	public static int getResourceId(String filePath) {
		if (filePath != null && ICON_MAPPING.containsKey(filePath)) {
			return ICON_MAPPING.get(filePath).intValue();
		} else {
			return RESOURCE_ID_NOT_FOUND;
		}
	}

	/**
	 * An unmapped number returns null, so callers must handle a missing icon.
	 */
	public Drawable getIcon(int icon) {
		if (ICON_MAPPING.containsKey(icon)) {
			return applicationContext.getResources().getDrawable(ICON_MAPPING.get(icon).intValue());
		} else {
			return null;
		}
	}
}
