// STAND-IN for the web container (the "WebContainer" service and its web deployer, type 3), which is
// not rebuilt: it keeps the public doc root per virtual host (node/public_html/<vhost>), copies a web
// module's content under it on start and removes it on stop; it serves nothing over HTTP.
package com.melnotec.services.web;

import com.melnotec.j2ee.deploy.handler.HandlerUtil;
import com.melnotec.services.framework.ServiceContext;
import com.melnotec.services.framework.ServiceData;
import com.melnotec.services.j2ee.J2eeStartException;
import com.melnotec.services.j2ee.spi.*;
import com.melnotec.services.web.spi.WebService;
import com.melnotec.util.io.FileUtility;
import com.melnotec.util.j2ee.DeploymentProgressListener;
import com.melnotec.util.j2ee.xml.DefaultDeployModule;

import java.io.File;
import java.util.Properties;

import javax.management.ObjectName;

public class WebContainer implements WebService, Deployer {

	private ServiceData serviceData;

	private ServiceContext serviceContext;

	public String getName() {
		return serviceData.getServiceName();
	}

	public void initialize(ServiceData serviceData) {
		this.serviceData = serviceData;
	}

	public void setContext(ServiceContext serviceContext) {
		this.serviceContext = serviceContext;
	}

	public boolean refreshProperties(Properties props) {
		return false;
	}

	public void start() {
		((DeployService) serviceContext.getService("DeployService")).registerDeployer(this, 3);
	}

	public void stop() {
	}

	public boolean destroy() {
		return true;
	}

	public ObjectName getServiceRootObjectName() {
		return null;
	}

	public String getPublicDocRootForVHost(String vhost) {
		File docRoot = new File(serviceContext.getKernel().getNodeDir(), "public_html" + File.separator
				+ (vhost == null ? "default" : vhost));
		docRoot.mkdirs();
		return docRoot.getAbsolutePath();
	}

	public void prepare(ApplicationObject appObj, Properties props, DeploymentProgressListener listener) {
	}

	public void prepare(ApplicationObject appObj, ApplicationObject oldAppObj, Properties props,
			DeploymentProgressListener listener) {
	}

	public void start(ApplicationObject appObj, Properties props, DeploymentProgressListener listener)
			throws J2eeStartException {
		WARMetaInfo[] wars = appObj.getDeployedAppType() == 7 ? new WARMetaInfo[0] : appObj.getWARMetaInfo();
		String versionDir = appObj.getDeployContext() == null ? null : appObj.getDeployContext().getAppWorkingDir();
		for (int i = 0; i < wars.length; i++) {
			try {
				HandlerUtil.copyWebContent(appObj, versionDir, wars[i], getDocRoot(appObj));
			} catch (Exception e) {
				throw new J2eeStartException("Cannot copy web module " + wars[i].getContextRoot() + " to the doc root", e);
			}
		}
	}

	public boolean stop(ApplicationObject appObj, DeploymentProgressListener listener) {
		WARMetaInfo[] wars = appObj.getDeployedAppType() == 7 ? new WARMetaInfo[0] : appObj.getWARMetaInfo();
		boolean result = true;
		for (int i = 0; i < wars.length; i++) {
			try {
				if (!HandlerUtil.isDefaultContext(wars[i].getContextRoot()))
					FileUtility.deleteRecursively(new File(getDocRoot(appObj), wars[i].getContextRoot()));
			} catch (Exception e) {
				result = false;
			}
		}
		return result;
	}

	public boolean remove(ApplicationObject appObj, DeploymentProgressListener listener) {
		return stop(appObj, listener);
	}

	public void restartModule(ApplicationObject appObj, String moduleName, Properties props) throws J2eeStartException {
		start(appObj, props, null);
	}

	private String getDocRoot(ApplicationObject appObj) {
		return getPublicDocRootForVHost(((DefaultDeployModule) appObj.getDeployModule()).getVirtualHost());
	}
}
