package com.melnotec.j2ee.deploy;

import java.util.List;

/**
 * The deploy admin MBean of a clustered node.
 */
public class ClusteredAdminDeployService extends AdminDeployService implements ClusteredAdminDeployServiceMBean {

	public ClusteredAdminDeployService(MelnotecDeployService deployService) {
		super(deployService);
	}

	public List getDeployedAppDirs() {
		return getDeployService().getDeployedAppDirs();
	}
}
