/*
 * Reads two settings from the given properties, falling back to their defaults when absent.
 */
package com.melnotec.ejb.config;

import com.melnotec.services.framework.ServiceContext;
import com.melnotec.util.messages.PLogger;

import java.util.Properties;

/** The node.properties entries EJBService.smartCodeGeneration (default true), EJBService.maxMDBThreads (10). */
public class EJBServiceProperties {

	private boolean smartCodeGeneration;
	private int maxMDBThreads;

	public EJBServiceProperties(Properties props, ServiceContext context) {
		// Anything but false, ignoring case and surrounding spaces, enables it: " FALSE " disables
		// it, "no" enables it.
		smartCodeGeneration = !"false".equalsIgnoreCase(props.getProperty("smartCodeGeneration", "true").trim());
		// A non-numeric value makes the constructor throw NumberFormatException.
		maxMDBThreads = Integer.parseInt(props.getProperty("maxMDBThreads", "10").trim());
	}

	public boolean getSmartCodeGeneration() {
		return smartCodeGeneration;
	}

	public int getMaxMDBThreads() {
		return maxMDBThreads;
	}

	public void logConfigAndSystemProperties() {
		PLogger.getLogger(getClass().getName()).logMessage("EJB00102", "smartCodeGeneration " + smartCodeGeneration,
			"maxMDBThreads " + maxMDBThreads);
	}
}
