package com.melnotec.j2ee.deploy.admin;

/**
 * The admin view of one deployed application.
 */
public interface ApplicationAdminMBean {

	String getName();

	int getState();

	int getVersion();
}
