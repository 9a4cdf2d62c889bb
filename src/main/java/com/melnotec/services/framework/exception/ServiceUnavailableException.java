package com.melnotec.services.framework.exception;

/**
 * Thrown when a service that is asked for is not running.
 */
public class ServiceUnavailableException extends RuntimeException {

	public ServiceUnavailableException(String serviceName) {
		super("Service [" + serviceName + "] is not available");
	}
}
