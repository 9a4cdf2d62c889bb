/*
 * Writes log lines to standard output, turning message codes into text through MessageDetails.
 * Debug lines, stack traces and logEvent lines appear only while the system property
 * com.melnotec.debug is true. Boolean.getBoolean reads that property afresh on each call, so it
 * takes effect at run time. Every logMessage and logStatusMessage variant builds its line with
 * format and writes it with print.
 */
package com.melnotec.util.messages;

import java.text.MessageFormat;

/** The server's logger. */
public class PLogger {

	private String name;

	private PLogger(String name) {
		this.name = name;
	}

	public static PLogger getLogger(String name) {
		return new PLogger(name);
	}

	static boolean isDebug() {
		return Boolean.getBoolean("com.melnotec.debug");
	}

	public static String format(String code, Object[] args) {
		String text = MessageDetails.getMessage(code);
		StringBuffer buf = new StringBuffer("[").append(code).append("] ");
		// A known code's text gets its {0} and {1} slots filled by MessageFormat; for an unknown
		// code the arguments are just listed. Example: unknown code X1 with args a and null gives
		// "[X1] a null".
		if (text != null)
			return buf.append(MessageFormat.format(text, args)).toString();
		for (int i = 0; i < args.length; i++) {
			if (i > 0)
				buf.append(" ");
			buf.append(args[i]);
		}
		return buf.toString();
	}

	private void print(String line, Throwable th) {
		System.out.println(line);
		if (th != null) {
			// The throwable's toString goes on its own indented line; the full trace is printed
			// only in debug.
			System.out.println("  " + th);
			if (isDebug())
				th.printStackTrace(System.out);
		}
	}

	private void debugLine(String msg, Object[] args, Throwable th) {
		// With no arguments the message is printed as written, so braces and apostrophes in it are
		// not read as MessageFormat syntax.
		if (isDebug())
			print("DEBUG " + name + ": " + (args.length == 0 ? msg : MessageFormat.format(msg, args)), th);
	}

	public void debug(String msg) {
		debugLine(msg, new Object[0], null);
	}

	public void debug(Throwable th) {
		debugLine("", new Object[0], th);
	}

	public void debug(String msg, Throwable th) {
		debugLine(msg, new Object[0], th);
	}

	public void debug(String msg, Object arg) {
		debugLine(msg, new Object[] { arg }, null);
	}

	public void debug(String msg, Object arg1, Object arg2) {
		debugLine(msg, new Object[] { arg1, arg2 }, null);
	}

	public void debug(String msg, Object arg1, Object arg2, Throwable th) {
		debugLine(msg, new Object[] { arg1, arg2 }, th);
	}

	public void logEvent(String msg) {
		debugLine(msg, new Object[0], null);
	}

	public void logEvent(String code, Object arg) {
		if (isDebug())
			print(format(code, new Object[] { arg }), null);
	}

	public void logMessage(String code) {
		print(format(code, new Object[0]), null);
	}

	public void logMessage(String code, Object arg) {
		print(format(code, new Object[] { arg }), null);
	}

	public void logMessage(String code, Throwable th) {
		print(format(code, new Object[0]), th);
	}

	public void logMessage(String code, Object arg1, Object arg2) {
		print(format(code, new Object[] { arg1, arg2 }), null);
	}

	public void logMessage(String code, Object arg, Throwable th) {
		print(format(code, new Object[] { arg }), th);
	}

	public void logMessage(String code, Object arg1, Object arg2, Throwable th) {
		print(format(code, new Object[] { arg1, arg2 }), th);
	}

	public void logStatusMessage(String code, String what, String status) {
		// The status follows the formatted text, as in "[C] <text> ... OK".
		print(format(code, new Object[] { what }) + " ... " + status, null);
	}

	public void logStatusMessage(String code, String what, String status, Throwable th) {
		print(format(code, new Object[] { what }) + " ... " + status, th);
	}

	public void logThrowable(Throwable th) {
		print("[" + name + "]", th);
	}
}
