package com.melnotec.services.j2ee.spi.admin;

import com.melnotec.services.resource.spi.ResourceService;

/**
 * The root MBean of the server.
 */
public interface J2EEServerMBean {

	ResourceService getResourceService();
}
