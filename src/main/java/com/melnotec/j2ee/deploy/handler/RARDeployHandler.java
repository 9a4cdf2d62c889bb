/*
 * Deploys connector archives and also acts as the deployer registered under key 4, the same number
 * it gives deployed applications as their type. As a handler it accepts .rar files, which the base
 * also requires to carry the server descriptor, and extracts them whole into the version folder
 * with no EJB modules. As a deployer only start does work: it puts the application's folder and
 * its jars on the resource service's shared RAR class loader. prepare, stop and remove do nothing.
 */
package com.melnotec.j2ee.deploy.handler;

import com.melnotec.j2ee.deploy.MelnotecDeployService;
import com.melnotec.services.framework.ServiceContext;
import com.melnotec.services.j2ee.J2eeStartException;
import com.melnotec.services.j2ee.spi.ApplicationObject;
import com.melnotec.services.j2ee.spi.Deployer;
import com.melnotec.services.resource.spi.ResourceService;
import com.melnotec.util.io.JAR;
import com.melnotec.util.j2ee.DeploymentProgressListener;
import com.melnotec.util.loader.ProtonURLClassLoader;

import java.io.File;
import java.util.*;

/**
 * Deploys a connector archive (.rar) with the server descriptor into the version folder; also the
 * connector deployer (4): start adds its folder and jars to the resource service's RAR class loader.
 */
public class RARDeployHandler extends EJBJARDeployHandler implements Deployer {

	public RARDeployHandler(ServiceContext serviceContext) {
		super(serviceContext);
		// Each instance, subclass instances included, registers itself with the deploy service
		// during construction.
		getDeployService().registerDeployer(this, 4);
	}

	private MelnotecDeployService getDeployService() {
		return (MelnotecDeployService) serviceContext.getService("DeployService");
	}

	protected boolean acceptArchive(File f) {
		return f.isFile() && f.getName().toLowerCase().endsWith(".rar");
	}

	protected List copyContent(File src, File dir) throws Exception {
		JAR.extractJar(src.getPath(), dir.getPath());
		return new ArrayList();
	}

	protected int getDeployedAppType() {
		return 4;
	}

	public void prepare(ApplicationObject appObj, Properties props, DeploymentProgressListener listener) {
	}

	public void prepare(ApplicationObject appObj, ApplicationObject oldAppObj, Properties props,
			DeploymentProgressListener listener) {
	}

	public void start(ApplicationObject appObj, Properties props, DeploymentProgressListener listener)
			throws J2eeStartException {
		File dir = new File(getDeployService().getApplicationWorkingDir(appObj.getApplicationName(), appObj.getVersion()));
		ProtonURLClassLoader loader = (ProtonURLClassLoader) ((ResourceService) serviceContext.getService("ResourceService"))
				.getRARClassLoader();
		loader.addClassPath(dir.getPath());
		// Only the top level of the folder is searched; listFiles gives null for a missing folder,
		// and the loop condition allows for that.
		File[] jars = dir.listFiles();
		for (int i = 0; jars != null && i < jars.length; i++) {
			if (jars[i].getName().toLowerCase().endsWith(".jar"))
				loader.addClassPath(jars[i].getPath());
		}
	}

	public boolean stop(ApplicationObject appObj, DeploymentProgressListener listener) {
		return true;
	}

	public boolean remove(ApplicationObject appObj, DeploymentProgressListener listener) {
		return true;
	}

	/**
	 * Runs start again with no listener, for the whole application, whatever module is named.
	 */
	public void restartModule(ApplicationObject appObj, String moduleName, Properties props) throws J2eeStartException {
		start(appObj, props, null);
	}
}
