package com.melnotec.util.logging;

import com.melnotec.util.messages.PLogger;

/**
 * The JMS client's tracer: hands its lines on to PLogger.
 */
public class Tracer {

	private PLogger logger;

	private Tracer(String name) {
		logger = PLogger.getLogger(name);
	}

	public static Tracer getLogger(String name) {
		return new Tracer(name);
	}

	public void severe(String msg) {
		logger.logMessage("SEVERE", msg);
	}

	public void throwing(Level level, Throwable th) {
		logger.logMessage(level.toString(), th);
	}
}
