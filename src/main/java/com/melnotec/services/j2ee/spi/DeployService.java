package com.melnotec.services.j2ee.spi;

import com.melnotec.services.framework.Service;

/**
 * The deploy service: the registry of deployers and deployed applications.
 */
public interface DeployService extends Service {

	ApplicationObject getApplicationObject(String appName);

	void registerDeployer(Deployer deployer, int type);
}
