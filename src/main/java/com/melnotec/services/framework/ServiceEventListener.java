package com.melnotec.services.framework;

/**
 * Receives the kernel's service events: 1 started, 3 stopping.
 */
public interface ServiceEventListener {

	void serviceEvent(String serviceName, int event);
}
