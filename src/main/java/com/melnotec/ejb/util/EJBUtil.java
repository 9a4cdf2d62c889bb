/*
 * Looks up a deployed application's deploy module, its EJB modules and its proxy setting through
 * the DeployService of a shared service context. setServiceContext must run before any other call.
 */
package com.melnotec.ejb.util;

import com.melnotec.j2ee.deploy.MelnotecDeployService;
import com.melnotec.services.framework.ServiceContext;
import com.melnotec.services.j2ee.spi.*;
import com.melnotec.util.j2ee.xml.*;

/** The deployed applications' descriptors as the EJB service needs them. */
public class EJBUtil {

	private static ServiceContext serviceContext;

	public static void setServiceContext(ServiceContext context) {
		serviceContext = context;
	}

	private static DeployService deployService() {
		return (DeployService) serviceContext.getService("DeployService");
	}

	public static DeployModule getDeployModule(String appName) {
		return deployService().getApplicationObject(appName).getDeployModule();
	}

	/**
	 * Returns the module of the first jar whose name exactly equals jarName, or null when no jar
	 * matches.
	 */
	public static Ejb20Module getEJBModule(String appName, String jarName) {
		EJBJARMetaInfo[] jars = deployService().getApplicationObject(appName).getEJBJARMetaInfo();
		for (int i = 0; i < jars.length; i++) {
			if (jars[i].getName().equals(jarName))
				return (Ejb20Module) jars[i].getEJBModule();
		}
		return null;
	}

	/**
	 * A per-application value wins when present and is parsed after trimming, so " TRUE " gives
	 * true and "yes" gives false. Only when that value is absent does the server-wide setting
	 * decide.
	 */
	public static boolean enableProxies(DeployModule deployModule) {
		String enable = ((DefaultDeployModule) deployModule).getEnableProxies();
		if (enable != null)
			return Boolean.valueOf(enable.trim()).booleanValue();
		return ((MelnotecDeployService) deployService()).enableProxiesForEJB();
	}
}
