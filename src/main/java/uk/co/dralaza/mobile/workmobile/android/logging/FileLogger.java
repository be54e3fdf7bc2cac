/*
 * Writes log messages at or above a set level to a ring of text files wmlog0.txt up to
 * wmlog<fileCount-1>.txt in one directory. init picks a missing, empty or oldest-dated file to
 * start in; openFile truncates it and writes a date line and a column header; appendLine counts
 * lines and rolls to the next file when linesPerFile is reached. File ids only grow and are
 * reduced modulo fileCount, so writing wraps round and overwrites earlier files. The date on each
 * file's first line is what init reads back to find the oldest.
 */
package uk.co.dralaza.mobile.workmobile.android.logging;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import uk.co.dralaza.mobile.logging.LogListener;

public class FileLogger implements LogListener {
	public enum StorageMode {Private, Public}


	/**
	 * Grows without wrapping; getFile reduces it modulo fileCount.
	 */
	private int currentFileId;

	private int currentFileLines;

	private final int fileCount;

	private final String filePath;

	private final int linesPerFile;

	private int logLevel;

	private BufferedWriter out;



	public FileLogger(int linesPerFile, int fileCount, int level, String filePath) {
		// With a single file, a roll-over would reopen and truncate the same file it just filled.
		if (fileCount < 2) {
			throw new IllegalArgumentException("fileCount cannot be less than 2!");
		}
		this.filePath = filePath;
		this.linesPerFile = linesPerFile;
		this.fileCount = fileCount;
		this.logLevel = level;
		init();
	}

	private void appendLine(String text) throws IOException {
		if (out != null) {
			out.append(text);
			out.newLine();
			currentFileLines++;
			// The two header lines count too: with linesPerFile 100 a file holds the header plus
			// 98 message lines.
			if (currentFileLines >= linesPerFile) {
				closeFile();
				currentFileId++;
				openFile();
			}
		}
	}

	private void closeFile() {
		if (out != null) {
			try {
				out.close();
			} catch (IOException ioe) {
				logInternalError(ioe);
			}
			out = null;
		}
	}

	private DateFormat getDateFormat() {
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
	}

	private File getFile(int fileId) {
		// Example: fileCount 3 and fileId 4 give wmlog1.txt.
		String fileName = "wmlog" + fileId % fileCount + ".txt";

		return new File(filePath, fileName);
	}

	/**
	 * Selects the file to write to: the first missing or empty file, otherwise the one
	 * with the oldest header date.
	 */
	private void init() {
		currentFileId = 0;
		// Starting from now, a file whose header date is not earlier than the current time is not
		// chosen; if no file is missing, empty or earlier, file 0 is used.
		Date oldestDate = new Date();

		for (int loop = 0; loop < fileCount; loop++) {
			File file = getFile(loop);
			if (!file.exists()) {
				currentFileId = loop;
				break;
			}

			Date date = oldestDate;
			try {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				try {
					String line = reader.readLine();
					if (line != null) {
						// A header that fails to parse in this format is logged and the file is
						// passed over.
						date = getDateFormat().parse(line);
						if (date.before(oldestDate)) {
							currentFileId = loop;
							oldestDate = date;
						}
					} else {
						currentFileId = loop;
						break;
					}
				} catch (IOException ioe) {
					logInternalError(ioe);
				} catch (ParseException pe) {
					logInternalError(pe);
				} finally {
					try {
						reader.close();
					} catch (IOException ioe) {
						logInternalError(ioe);
					}
				}
			} catch (FileNotFoundException fnfe) {
				logInternalError(fnfe);
			}
		}

		openFile();
	}

	private void logInternalError(Throwable throwable) {
		throwable.printStackTrace();
	}

	private void openFile() {
		currentFileLines = 0;

		try {
			File file = getFile(currentFileId);
			file.getParentFile().mkdirs();

			// Opening with append false empties any earlier contents of a reused file.
			out = new BufferedWriter(new FileWriter(file, false));
			appendLine(getDateFormat().format(new Date()));
			appendLine("Time:\t\t\t\tLevel:\tMessage:");
		} catch (Exception e) {
			logInternalError(e);
			out = null;
		}
	}

	private void writeMessage(String message, int level) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append(getDateFormat().format(new Date()));
		sb.append('\t');
		sb.append(level);
		sb.append('\t');
		// Levels below 1000 get an extra tab, keeping messages aligned under the header's Message
		// column when the level number is shorter.
		if (level < 1000) {
			sb.append('\t');
		}
		sb.append(message);
		appendLine(sb.toString());
	}

	private void writeStackTrace(Throwable throwable) throws IOException {
		String localMessage = throwable.getLocalizedMessage();
		appendLine(localMessage);
		StackTraceElement[] stackTrace = throwable.getStackTrace();
		for (StackTraceElement element : stackTrace) {
			appendLine(element.toString());
		}
	}


	/**
	 * Completes logging, closing any files currently open. After this method completes, no logging
	 * will be possible.
	 */
	public void close() {
		closeFile();
	}

	public Collection<File> getLogFiles() {
		List<File> files = new ArrayList<File> (fileCount);
		for (int loop = 0; loop < fileCount; loop++) {
			File file = getFile(loop);
			if (file.exists()) {
				files.add(file);
			}
		}

		return files;
	}

	@Override
	public void log(String message, Throwable throwable, int messageLevel) {
		// Messages below the current level are dropped; after close, out is null and appendLine
		// writes nothing.
		if (messageLevel >= logLevel) {
			try {
				writeMessage(message, messageLevel);
				if (throwable != null) {
					writeStackTrace(throwable);
				}
				if (out != null) {
					out.flush();
				}
			} catch (IOException ioe) {
				// A write failure rolls to the next file so logging continues there; the failed
				// message is not written again.
				logInternalError(ioe);
				closeFile();
				currentFileId++;
				openFile();
			}
		}
	}

	/**
	 * Sets the logging level. No messages below this level will be written to file.
	 * @param logLevel The minimum logging level.
	 */
	public void setLoggingLevel(int logLevel) {
		this.logLevel = logLevel;
	}
}
