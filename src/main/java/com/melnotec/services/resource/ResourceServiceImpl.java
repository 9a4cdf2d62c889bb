/*
 * Lifecycle is initialize for the name, setContext for the service context, then start, which
 * builds both objects the getters return, and stop, which shuts down the brokers of the JMS
 * manager.
 */
package com.melnotec.services.resource;

import com.melnotec.services.framework.ServiceContext;
import com.melnotec.services.framework.ServiceData;
import com.melnotec.services.naming.spi.NamingService;
import com.melnotec.services.resource.spi.ResourceService;
import com.melnotec.services.resource.spi.admin.JMSServerAdapterManagerMBean;
import com.melnotec.util.loader.ProtonURLClassLoader;

import java.util.Properties;

import javax.management.ObjectName;

/**
 * The "ResourceService": the class loader of the connector archives and the
 * JMS server adapter manager.
 */
public class ResourceServiceImpl implements ResourceService {

	/**
	 * Default until initialize replaces it with the configured service name.
	 */
	private String name = "ResourceService";

	private ServiceContext context;

	private ProtonURLClassLoader rarClassLoader;

	private JMSServerAdapterManager jmsManager;

	public String getName() {
		return name;
	}

	public void initialize(ServiceData serviceData) {
		name = serviceData.getServiceName();
	}

	public void setContext(ServiceContext serviceContext) {
		context = serviceContext;
	}

	public boolean refreshProperties(Properties props) {
		return false;
	}

	public void start() {
		// Needs setContext first; the loader starts with an empty class path under the kernel's
		// extension class loader.
		rarClassLoader = new ProtonURLClassLoader("", context.getKernel().getExtensionClassLoader());
		// The naming service is fetched by the name "NamingService" and cast.
		jmsManager = new JMSServerAdapterManager((NamingService) context.getService("NamingService"));
	}

	public void stop() {
		// Assumes start ran, since jmsManager is only created there.
		jmsManager.stopBrokers();
	}

	public boolean destroy() {
		return true;
	}

	public ObjectName getServiceRootObjectName() {
		return null;
	}

	public ClassLoader getRARClassLoader() {
		return rarClassLoader;
	}

	public JMSServerAdapterManagerMBean getJMSServerAdapterManagerMBean() {
		return jmsManager;
	}
}
