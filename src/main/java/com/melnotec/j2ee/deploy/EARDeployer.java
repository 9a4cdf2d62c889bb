/*
 * Dispatches each deployment step of an application to the deployers stored in deployerMap under
 * the module kinds getTypes finds. Prepare and start call them in the order EJB, web, connector;
 * stop and remove call them in reverse and report true only if every one did. A failed start stops
 * the deployers already started.
 */
package com.melnotec.j2ee.deploy;

import com.melnotec.services.framework.ServiceContext;
import com.melnotec.services.j2ee.J2eePrepareException;
import com.melnotec.services.j2ee.J2eeStartException;
import com.melnotec.services.j2ee.spi.*;
import com.melnotec.util.j2ee.DeploymentProgressListener;

import java.util.*;

/**
 * The deployer of every application (type 1): hands the application to the deployer
 * registered for each kind of module it holds: 2 EJB, 3 web, 4 connector.
 */
public class EARDeployer implements Deployer {

	private Map deployerMap;

	private ServiceContext serviceContext;

	public EARDeployer(Map deployerMap, ServiceContext serviceContext) {
		this.deployerMap = deployerMap;
		this.serviceContext = serviceContext;
	}

	private int[] getTypes(ApplicationObject app) {
		EJBJARMetaInfo[] jars = app.getEJBJARMetaInfo();
		WARMetaInfo[] wars = app.getWARMetaInfo();
		// One slot per kind, 0 where the kind is absent: an application with EJB jars, no wars and
		// deployed type 1 gives {2, 0, 0}.
		return new int[] { jars != null && jars.length > 0 ? 2 : 0, wars != null && wars.length > 0 ? 3 : 0,
				app.getDeployedAppType() == 4 ? 4 : 0 };
	}

	private List getDeployers(ApplicationObject app, boolean strict) throws Exception {
		int[] types = getTypes(app);
		List l = new ArrayList();
		for (int i = 0; i < types.length; i++) {
			Deployer d = (Deployer) deployerMap.get(new Integer(types[i]));
			// In strict mode a needed kind with no deployer fails the step, except on a cluster
			// node, where that kind is skipped.
			if (d != null && types[i] != 0)
				l.add(d);
			else if (strict && types[i] != 0 && !serviceContext.getKernel().getNodeInfo().isCluster())
				throw new Exception("No deployer registered for the modules of type " + types[i] + " of application "
						+ app.getApplicationName());
		}
		return l;
	}

	private List getDeployers(ApplicationObject app) {
		try {
			// Stop and remove never fail on the lookup: an exception yields an empty list and so
			// no work.
			return getDeployers(app, false);
		} catch (Exception e) {
			return new ArrayList();
		}
	}

	public void prepare(ApplicationObject appObj, Properties props, DeploymentProgressListener listener)
			throws J2eePrepareException {
		prepare(appObj, null, props, listener);
	}

	public void prepare(ApplicationObject appObj, ApplicationObject oldAppObj, Properties props,
			DeploymentProgressListener listener) throws J2eePrepareException {
		List deployers;
		try {
			deployers = getDeployers(appObj, true);
		} catch (Exception e) {
			throw new J2eePrepareException(e.getMessage());
		}
		for (int i = 0; i < deployers.size(); i++) {
			// A previous application object selects the four-argument prepare and is passed on to
			// each deployer.
			if (oldAppObj == null)
				((Deployer) deployers.get(i)).prepare(appObj, props, listener);
			else
				((Deployer) deployers.get(i)).prepare(appObj, oldAppObj, props, listener);
		}
	}

	public void start(ApplicationObject appObj, Properties props, DeploymentProgressListener listener)
			throws J2eeStartException {
		List deployers;
		try {
			deployers = getDeployers(appObj, true);
		} catch (Exception e) {
			throw new J2eeStartException(e.getMessage());
		}
		for (int i = 0; i < deployers.size(); i++) {
			try {
				((Deployer) deployers.get(i)).start(appObj, props, listener);
			} catch (J2eeStartException e) {
				// Only the deployers started before the failing one are stopped, newest first; the
				// failing deployer itself is not stopped.
				for (int j = i - 1; j >= 0; j--)
					((Deployer) deployers.get(j)).stop(appObj, listener);
				throw e;
			}
		}
	}

	public boolean stop(ApplicationObject appObj, DeploymentProgressListener listener) {
		List deployers = getDeployers(appObj);
		boolean result = true;
		for (int i = deployers.size() - 1; i >= 0; i--)
			result &= ((Deployer) deployers.get(i)).stop(appObj, listener);
		return result;
	}

	public boolean remove(ApplicationObject appObj, DeploymentProgressListener listener) {
		List deployers = getDeployers(appObj);
		boolean result = true;
		for (int i = deployers.size() - 1; i >= 0; i--)
			result &= ((Deployer) deployers.get(i)).remove(appObj, listener);
		// The application's MBean is unregistered only when the listener is the
		// AdminDeployService.
		if (listener instanceof AdminDeployService)
			((AdminDeployService) listener).unregisterApplicationMBean(appObj.getApplicationName());
		return result;
	}

	public void restartModule(ApplicationObject appObj, String moduleName, Properties props) throws J2eeStartException {
		int type = 0;
		EJBJARMetaInfo[] jars = appObj.getEJBJARMetaInfo();
		WARMetaInfo[] wars = appObj.getWARMetaInfo();
		// A jar name match gives 2 and a war context root match gives 3; wars are checked last, so
		// a name matching both resolves to the web deployer.
		for (int i = 0; jars != null && i < jars.length; i++)
			type = jars[i].getName().equals(moduleName) ? 2 : type;
		for (int i = 0; wars != null && i < wars.length; i++)
			type = wars[i].getContextRoot().equals(moduleName) ? 3 : type;
		Deployer d = (Deployer) deployerMap.get(new Integer(type));
		// With no match the type stays 0; the step fails when deployerMap holds no deployer for
		// the type found.
		if (d == null)
			throw new J2eeStartException("No module [" + moduleName + "] with a deployer in " + appObj.getApplicationName());
		d.restartModule(appObj, moduleName, props);
	}
}
