/*
 * Makes one calculator per deployment step. start returns the current time as a token. stop, given
 * that token, logs the elapsed milliseconds with the location and application name, but only when
 * enabled.
 */
package com.melnotec.util.timing;

import com.melnotec.util.messages.PLogger;

/**
 * Measures how long a step of an application's deployment takes; logged as an event.
 */
public class TimerCalculator {

	private static PLogger logger = PLogger.getLogger(TimerCalculator.class.getName());

	private boolean enabled;

	private String appName;

	private Object location;

	private TimerCalculator(boolean enabled, String appName, Object location) {
		this.enabled = enabled;
		this.appName = appName;
		this.location = location;
	}

	public static TimerCalculator getCalculatorForDeployment(boolean enabled, String appName, Object location) {
		return new TimerCalculator(enabled, appName, location);
	}

	public Object start() {
		// The token is a boxed Long that stop casts back, so a token of any other type fails
		// there.
		return new Long(System.currentTimeMillis());
	}

	public void stop(Object token) {
		if (enabled)
			logger.logEvent("Time taken for " + location + " of " + appName + ": "
					+ (System.currentTimeMillis() - ((Long) token).longValue()) + " ms");
	}
}
