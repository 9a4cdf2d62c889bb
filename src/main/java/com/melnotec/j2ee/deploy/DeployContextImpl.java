/*
 * Holds an application's working directory and an environment map that starts empty; the getter
 * returns the map itself, and the setter replaces it.
 */
package com.melnotec.j2ee.deploy;

import com.melnotec.services.j2ee.spi.DeployContext;

import java.util.HashMap;
import java.util.Map;

/**
 * The deploy context the deploy service hands an application.
 */
public class DeployContextImpl implements DeployContext {

	private String appWorkingDir;

	private Map environment = new HashMap();

	public String getAppWorkingDir() {
		return appWorkingDir;
	}

	public void setAppWorkingDir(String appWorkingDir) {
		this.appWorkingDir = appWorkingDir;
	}

	public Map getEnvironment() {
		return environment;
	}

	public void setEnvironment(Map environment) {
		this.environment = environment;
	}
}
