/*
 * Lifecycle contract registered with the deploy service per application type through
 * registerDeployer; prepare and start signal failure with checked exceptions, while stop and
 * remove report success as a boolean.
 */
package com.melnotec.services.j2ee.spi;

import com.melnotec.services.j2ee.J2eePrepareException;
import com.melnotec.services.j2ee.J2eeStartException;
import com.melnotec.util.j2ee.DeploymentProgressListener;

import java.util.Properties;

/**
 * Prepares, starts, stops and removes applications of one type.
 */
public interface Deployer {

	void prepare(ApplicationObject appObj, Properties props, DeploymentProgressListener listener)
			throws J2eePrepareException;

	/**
	 * Variant that also receives the previously deployed ApplicationObject.
	 */
	void prepare(ApplicationObject appObj, ApplicationObject oldAppObj, Properties props,
			DeploymentProgressListener listener) throws J2eePrepareException;

	void start(ApplicationObject appObj, Properties props, DeploymentProgressListener listener)
			throws J2eeStartException;

	boolean stop(ApplicationObject appObj, DeploymentProgressListener listener);

	boolean remove(ApplicationObject appObj, DeploymentProgressListener listener);

	/**
	 * Restarts a single named module of an application.
	 */
	void restartModule(ApplicationObject appObj, String moduleName, Properties props) throws J2eeStartException;
}
