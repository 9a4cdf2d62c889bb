package com.melnotec.j2ee.deploy.admin;

import com.melnotec.services.admin.spi.MBeanServerAgent;

import javax.management.*;

/**
 * The base of the deploy service's admin MBeans: where it is registered, and its notifications.
 */
public abstract class J2eeAdminAdapter extends NotificationBroadcasterSupport {

	protected MBeanServerAgent agent;

	protected MBeanServer mbeanServer;

	protected ObjectName objectName;

	public void setAgent(MBeanServerAgent agent) {
		this.agent = agent;
	}

	public void setMBeanServer(MBeanServer mbeanServer) {
		this.mbeanServer = mbeanServer;
	}

	public void setObjectName(ObjectName objectName) {
		this.objectName = objectName;
	}
}
