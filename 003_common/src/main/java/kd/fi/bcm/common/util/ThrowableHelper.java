package kd.fi.bcm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Texts of exceptions for logs and for messages shown to the user.
 */
public class ThrowableHelper {

	private ThrowableHelper() {
	}

	/**
	 * The throwable itself ("Class: message") with at most {@code maxLines} of its own stack
	 * frames, one "at ..." line a frame; for logs that need to say where something happened
	 * without the whole trace.
	 */
	public static String generatekernelMessageInfo(Throwable e, int maxLines) {
		// Null gives the empty text rather than throwing, so the result can go straight into a log
		// line.
		if (e == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(e.getClass().getName());
		if (e.getMessage() != null) {
			sb.append(": ").append(e.getMessage());
		}
		StackTraceElement[] frames = e.getStackTrace();
		// A maxLines of zero or less gives the header line alone.
		for (int i = 0; i < frames.length && i < maxLines; i++) {
			sb.append("\n\tat ").append(frames[i]);
		}
		return sb.toString();
	}

	/** The whole stack trace of the throwable and its causes, as printed. */
	public static String toString(Throwable e) {
		if (e == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		// Closing the PrintWriter flushes it; the StringWriter's text stays readable after the
		// close.
		try (PrintWriter pw = new PrintWriter(sw)) {
			e.printStackTrace(pw);
		}
		return sw.toString();
	}

	/**
	 * The first cause of the exception (the innermost one) with at most {@code maxLines} of its
	 * stack frames: "Class: message" then one "at ..." line a frame.
	 */
	public static String generateFirstThreadCauseMessageInfo(Exception e, int maxLines) {
		if (e == null) {
			return "";
		}
		// With no cause, the exception itself is reported.
		Throwable cause = e;
		// A throwable whose cause is itself ends the walk instead of looping on it.
		while (cause.getCause() != null && cause.getCause() != cause) {
			cause = cause.getCause();
		}
		StringBuilder sb = new StringBuilder();
		sb.append(cause.getClass().getName());
		if (cause.getMessage() != null) {
			sb.append(": ").append(cause.getMessage());
		}
		StackTraceElement[] frames = cause.getStackTrace();
		for (int i = 0; i < frames.length && i < maxLines; i++) {
			sb.append("\n\tat ").append(frames[i]);
		}
		return sb.toString();
	}
}
