package com.melnotec.services.j2ee.spi;

/**
 * A server startup hook named in deploy-config.xml (startup-hooks).
 */
public interface StartupHook {

	void postAutoStartAppsStart();

	void preAppsShutdown();
}
