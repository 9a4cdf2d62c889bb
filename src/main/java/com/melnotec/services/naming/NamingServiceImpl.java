/*
 * Runs the server's name space: bind, unbind and lookup work on one map under the instance lock.
 * Each Remote value bound also goes into an RMI registry that start creates on a loopback socket,
 * and it is exported here first if it was not already. java:comp/env names resolve through
 * references stored by bindReference, chosen by the calling thread's current component. start must
 * run before Remote values are bound.
 */
package com.melnotec.services.naming;

import com.melnotec.services.framework.ServiceContext;
import com.melnotec.services.framework.ServiceData;
import com.melnotec.services.framework.exception.ServiceStartException;
import com.melnotec.services.naming.spi.NamingService;
import com.melnotec.util.messages.PLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.*;
import java.util.*;

import javax.management.ObjectName;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * The "NamingService": an in-memory name space, java:comp/env references per
 * bean, and an RMI registry on a loopback port holding every Remote value bound.
 */
public class NamingServiceImpl implements NamingService {

	public static final String ENV = "java:comp/env";

	private static PLogger logger = PLogger.getLogger(NamingServiceImpl.class.getName());

	/**
	 * The started instance that getRunning hands out; it is set and cleared only under the class
	 * lock, the same lock getRunning reads it under.
	 */
	private static NamingServiceImpl running;

	/**
	 * Per-thread "app;jar;ejb" key of the component now running; it selects the java:comp/env
	 * references and, in bind, the application a name is recorded under.
	 */
	private static ThreadLocal currentComponent = new ThreadLocal();

	private ServiceData serviceData;

	private ServiceContext context;

	private Map names = new HashMap();

	// "app;jar;ejb" -> (refName -> {type, link, env-entry-type})
	private Map refs = new HashMap();

	// app -> names bound while one of its components ran
	private Map appNames = new HashMap();

	// name -> the Remote value this service exported
	private Map exported = new HashMap();

	private Registry registry;

	private int registryPort;

	static synchronized NamingServiceImpl getRunning() throws NamingException {
		if (running == null)
			throw new NamingException("The naming service is not running");
		return running;
	}

	public static String setCurrentComponent(String appJarEjbKey) {
		String prev = (String) currentComponent.get();
		currentComponent.set(appJarEjbKey);
		return prev;
	}

	public int getRegistryPort() {
		return registryPort;
	}

	public String getName() {
		return serviceData.getServiceName();
	}

	public void initialize(ServiceData serviceData) {
		this.serviceData = serviceData;
	}

	public void setContext(ServiceContext serviceContext) {
		this.context = serviceContext;
	}

	public boolean refreshProperties(Properties props) {
		return false;
	}

	public void start() throws ServiceStartException {
		// Stubs carry this host name, so unless one was already set they point at the loopback
		// address the registry listens on.
		if (System.getProperty("java.rmi.server.hostname") == null)
			System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		LoopbackSocketFactory factory = new LoopbackSocketFactory();
		try {
			registry = LocateRegistry.createRegistry(context.getKernel().getNodeInfo().getNamingPort(), null, factory);
		} catch (Exception e) {
			throw new ServiceStartException("NAMING0001", "Cannot create the naming registry", e);
		}
		// The factory records the port the socket really got, so a naming port of 0 still yields
		// the real one.
		registryPort = factory.port;
		synchronized (NamingServiceImpl.class) {
			running = this;
		}
		logger.logMessage("NAMING0002", "Naming registry on rmi://127.0.0.1:" + registryPort);
	}

	public void stop() {
		// running is cleared first, so getRunning fails for new callers while the maps are being
		// emptied.
		synchronized (NamingServiceImpl.class) {
			running = null;
		}
		synchronized (this) {
			for (Iterator it = exported.values().iterator(); it.hasNext();)
				unexport((Remote) it.next());
			names.clear();
			refs.clear();
			appNames.clear();
			exported.clear();
		}
		if (registry != null)
			unexport(registry);
		currentComponent.remove();
	}

	public boolean destroy() {
		return true;
	}

	public ObjectName getServiceRootObjectName() {
		return null;
	}

	public synchronized void bind(String name, Object value) throws NamingException {
		// Rebinding a name first drops the old value, along with its registry entry and its export
		// if it was Remote.
		unbind(name);
		names.put(name, value);
		String component = (String) currentComponent.get();
		if (component != null) {
			// The component key must contain ';'; the text before the first one is the
			// application, e.g. "shop;orders.jar;Cart" records the name under "shop".
			String app = component.substring(0, component.indexOf(';'));
			List l = (List) appNames.get(app);
			if (l == null)
				appNames.put(app, l = new ArrayList());
			l.add(name);
		}
		if (value instanceof Remote) {
			Remote remote = (Remote) value;
			try {
				try {
					// toStub throws NoSuchObjectException for an object not yet exported; only
					// such objects are exported here, on an anonymous port, and remembered so that
					// unbind and stop unexport them.
					RemoteObject.toStub(remote);
				} catch (NoSuchObjectException notExported) {
					UnicastRemoteObject.exportObject(remote, 0);
					exported.put(name, remote);
				}
				registry.rebind(name, remote);
			} catch (Exception e) {
				// A failed registry bind leaves the name unbound in the map as well.
				names.remove(name);
				NamingException ne = new NamingException("Cannot bind " + name + " in the RMI registry: " + e);
				ne.setRootCause(e);
				throw ne;
			}
		}
	}

	synchronized boolean isBound(String name) {
		return names.containsKey(name);
	}

	public synchronized void unbind(String name) {
		if (!names.containsKey(name))
			return;
		// Only Remote values were put in the registry; a missing registry entry is just logged,
		// and objects exported by others stay exported.
		if (names.remove(name) instanceof Remote) {
			try {
				registry.unbind(name);
			} catch (Exception e) {
				logger.debug("Not in the RMI registry: " + name, e);
			}
			Remote remote = (Remote) exported.remove(name);
			if (remote != null)
				unexport(remote);
		}
	}

	private void unexport(Remote remote) {
		try {
			UnicastRemoteObject.unexportObject(remote, true);
		} catch (NoSuchObjectException e) {
			logger.debug("Not exported: " + remote);
		}
	}

	public Object lookup(String name) throws NamingException {
		if (name.startsWith(ENV + "/"))
			return lookupEnv(name.substring(ENV.length() + 1));
		synchronized (this) {
			// containsKey rather than a null check, so a name bound to null is found and returns
			// null.
			if (names.containsKey(name))
				return names.get(name);
		}
		throw new NameNotFoundException(name + " is not bound");
	}

	private Object lookupEnv(String refName) throws NamingException {
		String component = (String) currentComponent.get();
		String[] ref = null;
		synchronized (this) {
			Map m = (Map) refs.get(component);
			if (m != null)
				ref = (String[]) m.get(refName);
		}
		// ref holds {type, link, env-entry-type}; a missing reference, or one without a link,
		// counts as not bound.
		if (ref == null || ref[1] == null)
			throw new NameNotFoundException(ENV + "/" + refName + " is not bound for " + component);
		// Any other reference type resolves its link as an ordinary name through lookup.
		if (!"env-entry".equals(ref[0]))
			return lookup(ref[1]);
		try {
			if (ref[2] == null || ref[2].equals("java.lang.String"))
				return ref[1];
			if (ref[2].equals("java.lang.Character"))
				return new Character(ref[1].charAt(0));
			// Other types are built by their static valueOf(String) on the trimmed text; for
			// example, java.lang.Integer with " 42 " gives 42. A failure, or an empty Character
			// value, becomes a NamingException.
			return Class.forName(ref[2]).getMethod("valueOf", new Class[] { String.class }).invoke(null,
					new Object[] { ref[1].trim() });
		} catch (Exception e) {
			NamingException ne = new NamingException("Bad env-entry " + refName + " (" + ref[2] + "): " + ref[1]);
			ne.setRootCause(e);
			throw ne;
		}
	}

	public synchronized void bindReference(String appName, String jarName, String ejbName, String refName, String link,
			Properties props) {
		// Same "app;jar;ejb" key form that setCurrentComponent takes; a second reference with the
		// same refName replaces the first.
		String key = appName + ";" + jarName + ";" + ejbName;
		Map m = (Map) refs.get(key);
		if (m == null)
			refs.put(key, m = new HashMap());
		m.put(refName, new String[] { props.getProperty("type"), link, props.getProperty("env-entry-type") });
	}

	public synchronized void unbindJndiNames(List jndiNames) {
		for (Iterator it = jndiNames.iterator(); it.hasNext();)
			unbind((String) it.next());
	}

	public synchronized void unbindApplication(String appName) {
		for (Iterator it = refs.keySet().iterator(); it.hasNext();) {
			// Matching appName plus ';' keeps "shop" from removing the references of "shop2".
			if (((String) it.next()).startsWith(appName + ";"))
				it.remove();
		}
		List l = (List) appNames.remove(appName);
		if (l != null)
			unbindJndiNames(l);
	}

	public void clearLocalCache() {
		// lookups always read the name space: there is no cache to clear
	}

	private static class LoopbackSocketFactory implements RMIServerSocketFactory {

		int port;

		public ServerSocket createServerSocket(int p) throws IOException {
			ServerSocket s = new ServerSocket(p, 50, InetAddress.getByName("127.0.0.1"));
			port = s.getLocalPort();
			return s;
		}
	}
}
