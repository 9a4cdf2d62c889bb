/*
 * Lifecycle contract of a kernel service; the kernel calls initialize, then setContext, then
 * start, and stop during shutdown.
 */
package com.melnotec.services.framework;

import com.melnotec.services.framework.exception.*;

import java.util.Properties;

import javax.management.ObjectName;

/** A service of the server kernel. */
public interface Service {

	String getName();

	void initialize(ServiceData serviceData) throws ServiceInitializationException;

	void setContext(ServiceContext serviceContext);

	boolean refreshProperties(Properties props);

	void start() throws ServiceStartException;

	void stop() throws ServiceStopException;

	boolean destroy();

	ObjectName getServiceRootObjectName();
}
