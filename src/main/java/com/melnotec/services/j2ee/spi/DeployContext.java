package com.melnotec.services.j2ee.spi;

import java.util.Map;

/**
 * What the deploy service hands an application: its working folder and
 * its environment (parent and group class loaders, flags).
 */
public interface DeployContext {

	String getAppWorkingDir();

	Map getEnvironment();
}
