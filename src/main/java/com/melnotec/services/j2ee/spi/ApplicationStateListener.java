package com.melnotec.services.j2ee.spi;

/**
 * An application's own hook, called as the application changes state.
 */
public interface ApplicationStateListener {

	void applicationPrepared();

	void applicationStarted();

	void applicationStopped();

	void applicationRemoved();
}
