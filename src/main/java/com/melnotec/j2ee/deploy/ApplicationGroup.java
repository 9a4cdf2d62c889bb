/*
 * Keeps a set of application names that share one class loader; the set operations are
 * synchronized, while the class loader is set and read without a lock.
 */
package com.melnotec.j2ee.deploy;

import java.util.HashSet;
import java.util.Set;

/**
 * Applications that share one class loader.
 */
public class ApplicationGroup {

	private Set applications;

	private ClassLoader groupClassLoader;

	public ApplicationGroup() {
		this(new HashSet());
	}

	public ApplicationGroup(Set applications) {
		// Copies the given set, and getApplications returns a copy too, so no caller holds the
		// live set.
		this.applications = new HashSet(applications);
	}

	public synchronized void addApplication(String appName) {
		applications.add(appName);
	}

	public synchronized void removeApplication(String appName) {
		applications.remove(appName);
	}

	public synchronized boolean contains(String appName) {
		return applications.contains(appName);
	}

	public synchronized Set getApplications() {
		return new HashSet(applications);
	}

	public ClassLoader getGroupClassLoader() {
		return groupClassLoader;
	}

	public void setGroupClassLoader(ClassLoader groupClassLoader) {
		this.groupClassLoader = groupClassLoader;
	}
}
