package com.vellenia.ikey.activity.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Appends lines to a log file; each line is written through at once.
 */
public class LogWriter {
	private Writer mWriter;

	private LogWriter(Writer writer) {
		mWriter = writer;
	}

	/**
	 * FileWriter throws an IOException when the path cannot be opened, for example when it names a
	 * directory.
	 */
	public static LogWriter open(String path) throws IOException {
		// true opens the file for appending, so earlier lines are kept.
		return new LogWriter(new FileWriter(path, true));
	}

	public void print(String log) throws IOException {
		mWriter.write(log + "\n");
		mWriter.flush();
	}
}
