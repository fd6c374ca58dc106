/*
 * Static helpers that prefix a message with the current local time, a level tag and the calling
 * thread's name, then print the line to standard error. No level filtering is done, so debug lines
 * always print.
 */
package com.melnera.sketcher.common;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class Log
{
	/**
	 * Locale.US keeps day and month names in English whatever the default locale. The formatter
	 * is immutable, so threads may log at the same time.
	 */
	private final static DateTimeFormatter TIMESTAMP_FORMAT =
		DateTimeFormatter.ofPattern("EEE, d MMM yyyy HH:mm:ss", Locale.US);

	public static final void debug(String logMe) {
		// The timestamp has abbreviated day and month names, an unpadded day of month, a
		// four-digit year and 24-hour time.
		logMe = TIMESTAMP_FORMAT.format(LocalDateTime.now()) + " [DEBUG: "
			+ Thread.currentThread().getName() + "] " + logMe;
		System.err.println(logMe);
	}
	
	public static final void info(String logMe) {
		logMe = TIMESTAMP_FORMAT.format(LocalDateTime.now()) + " [INFO: "
			+ Thread.currentThread().getName() + "] " + logMe;
		System.err.println(logMe);
	}
	
	public static final void error(String logMe) {
		logMe = TIMESTAMP_FORMAT.format(LocalDateTime.now()) + " [ERROR: "
			+ Thread.currentThread().getName() + "] " + logMe;
		System.err.println(logMe);
	}

	public static final void logThrowable(Throwable logMe) {
		// The stack trace, causes included, is rendered into memory first so it goes out as one
		// println under a single prefix.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(baos);
		logMe.printStackTrace(ps);
		String message = baos.toString();
		ps.close();
		message = TIMESTAMP_FORMAT.format(LocalDateTime.now()) + " [ERROR: "
			+ Thread.currentThread().getName() + "] " + message;
		System.err.println(message);
	}
	
	public static final void warn(String logMe) {
		logMe = TIMESTAMP_FORMAT.format(LocalDateTime.now()) + " [WARN: "
			+ Thread.currentThread().getName() + "] " + logMe;
		System.err.println(logMe);
	}

}
