/*
 * Shared registry through which services find the kernel and each other, and through which service
 * events reach their listeners. Services are stored by name and listeners in one list per service
 * name. Registry and listener maps are guarded by this object's lock.
 */
package com.melnotec.services.framework;

import com.melnotec.services.admin.spi.MBeanServerAgent;
import com.melnotec.services.framework.exception.ServiceUnavailableException;

import java.util.*;

/**
 * What a service sees of the kernel and of the other services.
 */
public class ServiceContext {

	private ServerKernel kernel;

	private String installDir;

	private Map services = new HashMap();

	private Map listeners = new HashMap();

	public ServiceContext(ServerKernel kernel, String installDir) {
		this.kernel = kernel;
		this.installDir = installDir;
	}

	public ServerKernel getKernel() {
		return kernel;
	}

	public String getInstallDir() {
		return installDir;
	}

	public String getMessagesSourceLocation() {
		return kernel.getConfigDir();
	}

	public String getTempDir() {
		return kernel.getTempDir();
	}

	public MBeanServerAgent getMBeanServerAgent() {
		return kernel.getMBeanServerAgent();
	}

	/**
	 * Throws the unchecked ServiceUnavailableException rather than returning null when no service
	 * has that name.
	 */
	public synchronized Object getService(String serviceName) {
		Object service = services.get(serviceName);
		if (service == null)
			throw new ServiceUnavailableException(serviceName);
		return service;
	}

	/**
	 * A second add under the same name replaces the first.
	 */
	public synchronized void addService(String serviceName, Service service) {
		services.put(serviceName, service);
	}

	/**
	 * Listener lists are created lazily per name, and the same listener may be added twice and
	 * will then be called twice.
	 */
	public synchronized void registerServiceEventListener(String serviceName, ServiceEventListener listener) {
		List l = (List) listeners.get(serviceName);
		if (l == null) {
			l = new ArrayList();
			listeners.put(serviceName, l);
		}
		l.add(listener);
	}

	/**
	 * Copies the list under the lock and calls listeners outside it, so a listener may register
	 * another listener or look up services without deadlock; an exception from one listener skips
	 * the rest.
	 */
	public void fireServiceEvent(String serviceName, int event) {
		List l;
		synchronized (this) {
			l = (List) listeners.get(serviceName);
			if (l == null)
				return;
			l = new ArrayList(l);
		}
		for (Iterator it = l.iterator(); it.hasNext();)
			((ServiceEventListener) it.next()).serviceEvent(serviceName, event);
	}
}
