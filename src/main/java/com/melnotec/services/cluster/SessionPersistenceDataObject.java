package com.melnotec.services.cluster;

import java.io.Serializable;

/**
 * The JDBC driver, URL, user and password of a cluster's EJB session store.
 */
public class SessionPersistenceDataObject implements Serializable {

	private String driver, url, user, password;

	public SessionPersistenceDataObject(String driver, String url, String user, String password) {
		this.driver = driver;
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public String getDriver() {
		return driver;
	}

	public String getUrl() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}
