package com.melnotec.services.j2ee.spi;

/**
 * A server startup hook named in deploy-config.xml (startup-hooks).
 */
public interface StartupHook {

	/** after the boot has started the auto-started applications */
	void postAutoStartAppsStart();

	/** at shutdown, before the applications are stopped */
	void preAppsShutdown();
}
