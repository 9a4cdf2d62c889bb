package com.melnotec.services.framework;

/**
 * The configuration of a service.
 */
public interface Configuration {

	String getType();
}
