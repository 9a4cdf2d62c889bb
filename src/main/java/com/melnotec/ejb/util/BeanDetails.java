/*
 * Holds a bound bean's application, jar and EJB names and its EJB version, set once by the
 * constructor and only read afterwards.
 */
package com.melnotec.ejb.util;

/** Where a bound bean comes from. */
public class BeanDetails {

	private String applicationName, jarName, ejbName;
	private int ejbVersion;

	public BeanDetails(String applicationName, String jarName, String ejbName, int ejbVersion) {
		this.applicationName = applicationName;
		this.jarName = jarName;
		this.ejbName = ejbName;
		this.ejbVersion = ejbVersion;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public String getJarName() {
		return jarName;
	}

	public String getEjbName() {
		return ejbName;
	}

	public int getEJBVersion() {
		return ejbVersion;
	}
}
