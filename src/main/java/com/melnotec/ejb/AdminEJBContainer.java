/*
 * Serves the EJB admin view. It counts the stateful session states held by the session persistence
 * manager, giving zero when it was built without one. It also keeps, per application name, an
 * array of module MBeans that refreshDebugMap builds and removeApplication drops.
 */
package com.melnotec.ejb;

import com.melnotec.ejb.admin.*;
import com.melnotec.ejb.config.EJBServiceProperties;
import com.melnotec.ejb.timer.TimerServiceImpl;
import com.melnotec.ejb.util.EJBRuntimeRepository;
import com.melnotec.services.ejb.spi.admin.EJBModuleMBean;
import com.melnotec.services.framework.ServiceContext;
import com.melnotec.services.j2ee.spi.*;
import com.melnotec.util.j2ee.xml.*;

import java.rmi.RemoteException;
import java.util.*;

/** The EJB service's admin MBean: the persisted sessions of a clustered node, the started applications' modules. */
public class AdminEJBContainer extends EjbMBeanAdapter implements AdminEJBContainerMBean {

	private ServiceContext serviceContext;
	private SessionPersistenceManager ssnMgr;
	/**
	 * Maps each application name to the EJBModuleMBean array built for it; it is read and written
	 * only inside this object's synchronized methods, so a refresh, a removal and a lookup never
	 * interleave.
	 */
	private Map modules = new HashMap();

	public AdminEJBContainer(EJBServiceProperties properties, ServiceContext serviceContext) {
		this(properties, serviceContext, null);
	}

	public AdminEJBContainer(EJBServiceProperties properties, ServiceContext serviceContext,
		SessionPersistenceManager ssnMgr) {
		this.serviceContext = serviceContext;
		this.ssnMgr = ssnMgr;
	}

	public int getPersistedSessionCount() {
		try {
			// A RemoteException from the manager is rethrown unchecked with its toString as the
			// message, because the MBean interface declares no checked exceptions.
			return ssnMgr == null ? 0 : ssnMgr.size();
		} catch (RemoteException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	public synchronized EJBModuleMBean[] getModules(String appName) {
		EJBModuleMBean[] m = (EJBModuleMBean[]) modules.get(appName);
		// An unknown application yields an empty array, never null.
		return m == null ? new EJBModuleMBean[0] : m;
	}

	public synchronized void refreshDebugMap(String appName, DeployModule deployModule, List ejb20Modules) {
		// Builds one module MBean per EJB jar of the deployed application, in the order
		// DeployService returns them. Each jar's module must be an Ejb20Module or the cast fails.
		// The new array replaces any earlier one for appName.
		EJBJARMetaInfo[] jars = ((DeployService) serviceContext.getService("DeployService"))
			.getApplicationObject(appName).getEJBJARMetaInfo();
		EJBModuleMBean[] m = new EJBModuleMBean[jars.length];
		for (int i = 0; i < jars.length; i++)
			m[i] = new EJBModule(appName, (Ejb20Module) jars[i].getEJBModule(), deployModule, serviceContext);
		modules.put(appName, m);
	}

	public synchronized void removeApplication(String appName) {
		// Also deletes the application's timers through the TimerService registered in
		// EJBRuntimeRepository.
		modules.remove(appName);
		((TimerServiceImpl) EJBRuntimeRepository.get("TimerService")).deleteTimers(appName);
	}
}
