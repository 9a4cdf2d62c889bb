/*
 * Reports one application by name, asking the deploy service on every call and caching nothing but
 * the name.
 */
package com.melnotec.j2ee.deploy.admin;

import com.melnotec.services.j2ee.spi.ApplicationObject;
import com.melnotec.services.j2ee.spi.DeployedAppInfo;
import com.melnotec.j2ee.deploy.MelnotecDeployService;

/**
 * The MBean of one deployed application: reads its state from the deploy service.
 */
public class ApplicationAdmin implements ApplicationAdminMBean {

	private MelnotecDeployService deployService;

	private String name;

	public ApplicationAdmin(MelnotecDeployService deployService, String name) {
		this.deployService = deployService;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int getState() {
		DeployedAppInfo info = deployService.getApplication(name);
		// Both state and version report 0 when the deploy service does not know the name.
		return info == null ? 0 : info.getState();
	}

	public int getVersion() {
		ApplicationObject app = deployService.getApplicationObject(name);
		return app == null ? 0 : app.getVersion();
	}
}
