package com.melnotec.j2ee.deploy.admin;

/**
 * The admin view of one deployed application.
 */
public interface ApplicationAdminMBean {

	String getName();

	/** 1 started, 2 prepared, 3 stopped, 0 gone */
	int getState();

	int getVersion();
}
