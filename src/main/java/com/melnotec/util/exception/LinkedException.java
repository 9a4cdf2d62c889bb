package com.melnotec.util.exception;

import com.melnotec.util.messages.PLogger;

/** An exception with a message code and its argument, linked to its cause. */
public class LinkedException extends Exception {

	public LinkedException(String code, String arg, Throwable cause) {
		super(PLogger.format(code, new Object[] { arg, cause }), cause);
	}
}
