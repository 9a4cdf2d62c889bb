/*
 * Root MBean that gives management clients the resource service through the shared service
 * context.
 */
package com.melnotec.services.framework.kernel;

import com.melnotec.services.framework.ServiceContext;
import com.melnotec.services.j2ee.spi.admin.J2EEServerMBean;
import com.melnotec.services.resource.spi.ResourceService;

/**
 * The server's root MBean.
 */
public class J2EEServer implements J2EEServerMBean {

	private ServiceContext context;

	public J2EEServer(ServiceContext context) {
		this.context = context;
	}

	/**
	 * Looked up on each call; throws ServiceUnavailableException if no ResourceService is
	 * registered.
	 */
	public ResourceService getResourceService() {
		return (ResourceService) context.getService("ResourceService");
	}
}
