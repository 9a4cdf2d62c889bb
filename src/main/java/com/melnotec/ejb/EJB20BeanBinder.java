/*
 * Binds an EJB 2.0 module's beans. bindBeanHomes walks every bean name, handing message-driven
 * beans to MDBUtil.bindMDB and all others to the inherited bindHome, which calls back newHandler
 * and record. The overrides change what gets kept: handlers come from the 2.0 runtime classes, and
 * record stores the remote home and the whole HomeBase. Unlike the EJB 1.1 binder, it neither
 * registers the handler with the pool manager nor defines a per-bean object class.
 */
package com.melnotec.ejb;

import com.melnotec.ejb.config.EJBServiceProperties;
import com.melnotec.ejb.mdb.MDBUtil;
import com.melnotec.ejb.runtime.*;
import com.melnotec.services.ejb.StartException;
import com.melnotec.services.framework.*;
import com.melnotec.util.j2ee.DeploymentProgressListener;
import com.melnotec.util.j2ee.xml.*;

import java.util.*;

/** Binds the homes (remote and local views) of an EJB 2.0 module's session beans; its message-driven beans go to
 *  MDBUtil. */
public class EJB20BeanBinder extends EJBBeanBinder {

	/**
	 * Filled by record, all keyed by remote JNDI name: the HomeBase, the local JNDI name when the
	 * bean has one, and the remote home object.
	 */
	private Map localHomeObjects, localJNDINames, ejb20exportedHomeObjects;

	public EJB20BeanBinder(String appName, Map beanDetailsMap, Map ejb11exportedHomeObjects,
		Map remoteEJBObjectClasses, PoolManager poolManager, Map localHomeObjects, Map localJNDINames,
		Map ejb20exportedHomeObjects, NodeInfo info, EJBServiceProperties properties, ServiceContext serviceContext) {
		super(appName, beanDetailsMap, ejb11exportedHomeObjects, remoteEJBObjectClasses, poolManager, info, properties,
			serviceContext);
		this.localHomeObjects = localHomeObjects;
		this.localJNDINames = localJNDINames;
		this.ejb20exportedHomeObjects = ejb20exportedHomeObjects;
	}

	public void bindBeanHomes(Map mdbDetails, Ejb20Module module, ClassLoader loader, DeployModule deployModule,
		ORMapModule orMapModule, DeploymentProgressListener listener) throws StartException {
		for (Iterator it = module.getAllEjbNames().iterator(); it.hasNext();) {
			String ejbName = (String) it.next();
			// Every non-MDB name goes to bindHome, which accepts only session beans and fails any
			// other with StartException EJB00120; the deploy module must be a DefaultDeployModule
			// for the cast.
			if (module.isMDB(ejbName))
				MDBUtil.bindMDB(appName, module, ejbName, deployModule, loader, mdbDetails, serviceContext);
			else
				bindHome(module, ejbName, loader, (DefaultDeployModule) deployModule);
		}
	}

	protected BeanHandlerBase newHandler(boolean stateful) {
		return stateful ? new StatefulSessionBeanHandler() : new BeanHandlerBase();
	}

	protected void record(String jndiName, HomeBase home, String localJNDIName) {
		// The remote home may be null for a bean with only local views, and it is put under the
		// JNDI name anyway.
		ejb20exportedHomeObjects.put(jndiName, home.getRemoteHome());
		localHomeObjects.put(jndiName, home);
		if (localJNDIName != null)
			localJNDINames.put(jndiName, localJNDIName);
	}
}
