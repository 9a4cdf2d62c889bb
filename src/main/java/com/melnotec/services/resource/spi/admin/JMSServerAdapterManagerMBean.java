package com.melnotec.services.resource.spi.admin;

import com.melnotec.services.resource.ResourceException;

/**
 * Binds the objects of a JMS server in naming.
 */
public interface JMSServerAdapterManagerMBean {

	void addImplicitResource(String serverName, String bindName, String targetName, String type) throws ResourceException;

	void removeImplicitResource(String bindName) throws ResourceException;
}
