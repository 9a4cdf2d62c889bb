package com.melnotec.services.ejb;

import com.melnotec.util.messages.PLogger;

/**
 * An EJB module could not start; the message is the code's text with its arguments.
 */
public class StartException extends Exception {

	public StartException(String code, String arg, Throwable cause) {
		super(PLogger.format(code, new Object[] { arg, cause }), cause);
	}

	public StartException(String code, String arg1, String arg2, Throwable cause) {
		super(PLogger.format(code, new Object[] { arg1, arg2, cause }), cause);
	}

	public StartException(String code, String arg1, String arg2, String arg3, Throwable cause) {
		super(PLogger.format(code, new Object[] { arg1, arg2, arg3, cause }), cause);
	}
}
