/*
 * Holds a service's name and the properties the kernel picked out for it.
 */
package com.melnotec.services.framework;

import java.util.Properties;

/**
 * The name and the properties of a service.
 */
public class ServiceData {

	private String serviceName;

	private Properties serviceProperties;

	public ServiceData(String serviceName, Properties serviceProperties) {
		this.serviceName = serviceName;
		this.serviceProperties = serviceProperties;
	}

	public String getServiceName() {
		return serviceName;
	}

	public Properties getServiceProperties() {
		return serviceProperties;
	}
}
