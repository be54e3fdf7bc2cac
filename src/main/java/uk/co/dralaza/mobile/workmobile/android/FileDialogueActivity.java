/*
 * Lets the user browse the device file system from a start path and pick one file, then returns
 * that file's absolute path to the calling activity. onCreate reads an optional start path and
 * extension filter from the launching intent. listFilesAndDirs then fills filesAndDirsList, which
 * the FileListAdapter holds by reference, with sorted directories followed by sorted files.
 * Tapping a directory lists it, and tapping a file stores it and later runs
 * selected(selectCommand), which checks the size limit and finishes. The back key and the back
 * command walk up through parentPath until the root.
 */
package uk.co.dralaza.mobile.workmobile.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.ui.Command;
import uk.co.dralaza.mobile.workmobile.ui.android.CommandListener;

public class FileDialogueActivity extends WorkMobileListActivity implements CommandListener {
	public static final String RESULT_PATH = "RESULT_PATH";
	public static final String START_PATH = "START_PATH";
	public static final String FORMAT_FILTER = "FORMAT_FILTER";

	private final String ROOT = "/";
	private final String HIDDEN_PREFIX = ".";
	/**
	 * Upper size limit in bytes for a selectable file: 500 * 1024 = 512000, so a 600 KB file is
	 * refused in selected().
	 */
	private final long MAX_FILE_SIZE = 500 * 1024;

	private TextView myPath;
	private File selectedFile;
	private FileListAdapter fileListAdapter;
	private LinearLayout layoutSelect;
	private final Command selectCommand = Command.createScreenCommand("COMMON_SELECT", 2, 14, 0);
	private final Command cancelCommand = Command.createScreenCommand("COMMON_CANCEL", 1, 15, 0);

	private final Command backCommand = Command.createScreenCommand("COMMON_BACK", 1, 0, 0);

	private String parentPath;
	private String currentPath = ROOT;

	/**
	 * Holds the rows on screen and is indexed by position in onListItemClick; after the first
	 * listing the adapter holds this same list object, so fileListAdapter.clear() empties it.
	 */
	private ArrayList<File> filesAndDirsList = new ArrayList<File>();
	/**
	 * Non-null while a size warning is showing; selected() uses it to show at most one warning
	 * every 2 seconds.
	 */
	Toast toast = null;
	/**
	 * Allowed extensions without the dot, stored as keys; null means every visible file is listed.
	 */
	private Hashtable<String, String> formatFilter;

	/**
	 * Builds the same listing as listFilesAndDirs, step for step.
	 */
	private void listFiles(String locationPath) {
		fileListAdapter.clear();

		currentPath = locationPath;
		myPath.setText("Location: " + currentPath);

		File f = new File(currentPath);
		File[] dirs = f.listFiles(dirFilter);
		File[] files = f.listFiles(fileFilter);

		List<Command> commands;
		if (!currentPath.equals(ROOT)) {
			parentPath = f.getParent();
			commands = Arrays.asList(new Command[] { backCommand, cancelCommand });
		} else {
			commands = Arrays.asList(new Command[] { cancelCommand });
		}

		setCommands(commands);

		// add directories
		if (dirs != null) {
			Arrays.sort(dirs, fileComparator);
			for (File file : dirs) {
				filesAndDirsList.add(file);
			}
		}

		// add files
		if (files != null) {
			Arrays.sort(files, fileComparator);
			for (File file : files) {
				filesAndDirsList.add(file);
			}
		}

		fileListAdapter.setListItems(filesAndDirsList);
		fileListAdapter.notifyDataSetChanged();

		setListAdapter(fileListAdapter);
	}

	/**
	 * Clearing the shared list must come first; without it, rows from the previous directory would
	 * stay. File.listFiles returns null for a path that is not a readable directory, so such a
	 * path yields an empty list. Directories are added before files, and each group is sorted by
	 * case-insensitive name.
	 */
	private void listFilesAndDirs(String locationPath) {
		fileListAdapter.clear();

		currentPath = locationPath;
		myPath.setText("Location: " + currentPath);

		File f = new File(currentPath);
		File[] dirs = f.listFiles(dirFilter);
		File[] files = f.listFiles(fileFilter);

		List<Command> commands;
		// parentPath is only updated below the root, which is why both back handlers check
		// currentPath before using it.
		if (!currentPath.equals(ROOT)) {
			parentPath = f.getParent();
			commands = Arrays.asList(new Command[] { backCommand, cancelCommand });
		} else {
			commands = Arrays.asList(new Command[] { cancelCommand });
		}

		setCommands(commands);

		// add directories
		if (dirs != null) {
			Arrays.sort(dirs, fileComparator);
			for (File file : dirs) {
				filesAndDirsList.add(file);
			}
		}

		// add files
		if (files != null) {
			Arrays.sort(files, fileComparator);
			for (File file : files) {
				filesAndDirsList.add(file);
			}
		}

		fileListAdapter.setListItems(filesAndDirsList);
		fileListAdapter.notifyDataSetChanged();

		setListAdapter(fileListAdapter);
	}

	private FileFilter fileFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			String fName = file.getName();
			Hashtable<String, String> locfilter = formatFilter;
			// A file passes when it is a regular file and its name does not start with a dot; if a
			// filter is set, its extension must also be a key. The match is case-sensitive, so
			// with filter {"pdf"} "a.pdf" passes and "a.PDF" does not.
			return ((locfilter != null) ? file.isFile() && !fName.startsWith(HIDDEN_PREFIX) && locfilter.containsKey(getFileExtension(fName)) : file.isFile() && !fName.startsWith(HIDDEN_PREFIX));
		}
	};

	// Filter to accept only folders which does not start with "." (dot).
	private FileFilter dirFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			return file.isDirectory() && !file.getName().startsWith(HIDDEN_PREFIX);
		}
	};
	/**
	 * Returns the text after the last dot, so "scan.v2.jpg" gives "jpg"; a name with no dot gives
	 * the whole name, because lastIndexOf returns -1 and the substring starts at 0.
	 */
	public String getFileExtension(String fName) {
		return fName.substring(fName.lastIndexOf(".") + 1);
	}
	// Comparator for sorting
	private Comparator<File> fileComparator = new Comparator<File>() {
		@Override
		public int compare(File file1, File file2) {
			// Compares lower-cased names, so "beta" sorts before "Gamma", where plain compareTo
			// would put "Gamma" first.
			return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.file_dialogue_main);

		myPath = (TextView) findViewById(R.id.path);
		setCommands( Arrays.asList(new Command[] { cancelCommand }));

		setCommandListener(this);
		// When the extra is absent, formatFilter stays null and no extension filter applies.
		String[] formatFilter =getIntent().getStringArrayExtra(FORMAT_FILTER);
		if (formatFilter != null) {
			this.formatFilter = new Hashtable<String, String>(formatFilter.length);
			for (String s : formatFilter) {
				this.formatFilter.put(s, s);
			}
		}
		layoutSelect = (LinearLayout) findViewById(R.id.fdLinearLayoutSelect);

		String startPath = getIntent().getStringExtra(START_PATH);
		if (startPath == null)
			startPath = ROOT;

		// The adapter must exist before listFilesAndDirs, which clears and fills it.
		fileListAdapter = new FileListAdapter(this);
		setListAdapter(fileListAdapter);
		listFilesAndDirs(startPath);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			List<Command> commands = Arrays.asList(new Command[] { cancelCommand });
			setCommands(commands);

			// Only at the root does the default back handling run; elsewhere the key moves to the
			// parent directory.
			if (!currentPath.equals(ROOT)) {
				listFilesAndDirs(parentPath);
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Indexing filesAndDirsList by position works because the adapter displays that same list
		// in the same order.
		File file = filesAndDirsList.get(position);

		layoutSelect.setVisibility(View.VISIBLE);

		if (file.isDirectory()) {
			// An unreadable directory is not opened; instead a dialog with a no-op OK button is
			// shown.
			if (file.canRead()) {
				listFilesAndDirs(filesAndDirsList.get(position).getAbsolutePath());
				List<Command> commands;
				commands = (currentPath != ROOT) ? Arrays.asList(new Command[] { backCommand, cancelCommand }): Arrays.asList(new Command[] { cancelCommand });
				setCommands(commands);
			} else {
				new AlertDialog.Builder(this)
						.setIcon(
								android.R.drawable.ic_dialog_alert)
						.setTitle(
								"[" + file.getName()
										+ "] Can't read folder")
						.setPositiveButton(Application.getText("COMMON_OK"),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
			}
		} else {
			// The choice reaches selected(selectCommand) after 400 ms through a Handler on this
			// thread, so the row shows as selected before that runs.
			selectedFile = file;
			v.setSelected(true);
			Runnable data = new Runnable() {
				@Override
				public void run() {
					selected(selectCommand);
				}
			};
			Handler handler = new Handler();
			handler.postDelayed(data, 400);
		}
	}

	@Override
	public void selected(Command command) {
		if (command == selectCommand) {
			if (selectedFile == null) {
				return;
			}
			// A file over MAX_FILE_SIZE is refused and the activity stays open. The toast field is
			// cleared 2000 ms later through WorkMobileActivity.handler, so repeated taps within
			// that time show no further toast.
			if(selectedFile.length()>MAX_FILE_SIZE) {
				if(toast==null) {
					toast = Toast.makeText(this, "File Size Too Large To Upload", Toast.LENGTH_SHORT);
					toast.show();
					// Set the Toast to null
					Runnable data = new Runnable() {
						@Override
						public void run() {
							toast = null;
						}
					};
					WorkMobileActivity.handler.postDelayed(data,2000);
				}
				return;
			}
			// The path is put under RESULT_PATH on the intent that started this activity and is
			// returned with RESULT_OK.
			getIntent().putExtra(RESULT_PATH, selectedFile.getAbsolutePath());
			setResult(RESULT_OK, getIntent());
			finish();
		} else if (command == cancelCommand) {
			setResult(RESULT_CANCELED, getIntent());
			finish();
		} else if(command == backCommand){
			if (!currentPath.equals(ROOT)) {
				listFilesAndDirs(parentPath);
				return ;
			}
		}
	}
}
