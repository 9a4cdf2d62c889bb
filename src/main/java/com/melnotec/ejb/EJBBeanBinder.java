/*
 * Turns each session bean of an EJB module into a running home. bindHome reads the bean's type,
 * pool size and timeout from the descriptors, builds a handler via newHandler and a HomeBase
 * around the bean's loaded classes, and lets record store them. It then binds the bean's
 * resource-refs and env-entries, and last the remote and local homes in the naming service.
 * Subclasses change only newHandler and record; here record also registers the handler with the
 * pool manager and defines a private copy of EJBObjectClass pointing at it. Any failure becomes a
 * StartException naming the bean.
 */
package com.melnotec.ejb;

import com.melnotec.ejb.config.EJBServiceProperties;
import com.melnotec.ejb.core.*;
import com.melnotec.ejb.runtime.*;
import com.melnotec.ejb.util.BeanDetails;
import com.melnotec.services.ejb.StartException;
import com.melnotec.services.framework.*;
import com.melnotec.services.naming.spi.NamingService;
import com.melnotec.util.j2ee.DeploymentProgressListener;
import com.melnotec.util.j2ee.xml.*;
import com.melnotec.util.xml.XMLUtil;

import java.io.InputStream;
import java.util.*;

import javax.naming.NamingException;

import org.w3c.dom.Element;

/** Binds the homes of an EJB 1.1 module's session beans (EJB20BeanBinder: of an EJB 2.0 module), with their resource-refs and env-entries. */
public class EJBBeanBinder {

	/**
	 * Bytes of EJBObjectClass's class file, read on the first defineObjectClass call and reused
	 * for every later bean.
	 */
	private static byte[] objectClassBytes;

	protected String appName;
	/**
	 * Shared maps filled while binding, each keyed by the remote JNDI name: bean details, exported
	 * EJB 1.1 homes, and each bean's defined object class.
	 */
	protected Map beanDetailsMap, ejb11exportedHomeObjects, remoteEJBObjectClasses;
	protected PoolManager poolManager;
	protected NodeInfo info;
	protected ServiceContext serviceContext;
	protected NamingService namingService;

	public EJBBeanBinder(String appName, Map beanDetailsMap, Map ejb11exportedHomeObjects, Map remoteEJBObjectClasses,
		PoolManager poolManager, NodeInfo info, EJBServiceProperties properties, ServiceContext serviceContext) {
		this.appName = appName;
		this.beanDetailsMap = beanDetailsMap;
		this.ejb11exportedHomeObjects = ejb11exportedHomeObjects;
		this.remoteEJBObjectClasses = remoteEJBObjectClasses;
		this.poolManager = poolManager;
		this.info = info;
		this.serviceContext = serviceContext;
		// Looked up once; bindHome uses it both for the cluster's session persistence manager and
		// for every reference and home binding.
		this.namingService = (NamingService) serviceContext.getService("NamingService");
	}

	public void bindBeanHomes(EjbModule ejbModule, ClassLoader loader, DeployModule deployModule,
		ORMapModule orMapModule, DeploymentProgressListener listener) throws StartException {
		// The first bean that fails ends the loop with its StartException; beans bound before it
		// stay in place.
		for (Iterator it = ((DefaultEjbModule) ejbModule).getAllEjbNames().iterator(); it.hasNext();)
			bindHome((DefaultEjbModule) ejbModule, (String) it.next(), loader, (DefaultDeployModule) deployModule);
	}

	protected BeanHandlerBase newHandler(boolean stateful) {
		return stateful ? new StatefullSessionBeanHandler() : new BeanHandlerImplBase();
	}

	/**
	 * Registers the bean's handler with the pool manager, so getBeanHandler(jndiName) finds it. It
	 * also keeps a per-bean object class whose static field refers to that same handler.
	 */
	protected void record(String jndiName, HomeBase home, String localJNDIName) throws Exception {
		ejb11exportedHomeObjects.put(jndiName, home);
		poolManager.addBeanHandler(jndiName, (BeanHandler) home.__melnotec_getBeanHandlerBase());
		remoteEJBObjectClasses.put(jndiName, defineObjectClass(home.__melnotec_getBeanHandlerBase()));
	}

	private static Class load(ClassLoader loader, DefaultEjbModule module, String ejbName, String tag)
		throws ClassNotFoundException {
		// A tag missing from the descriptor gives null instead of a class; for example, a bean
		// without a local-home gets a null local home class.
		String name = module.getBeanText(ejbName, tag);
		return name == null ? null : loader.loadClass(name);
	}

	protected void bindHome(DefaultEjbModule module, String ejbName, ClassLoader loader, DefaultDeployModule dm)
		throws StartException {
		// Only session beans can be bound; an entity bean fails the whole start with EJB00120.
		if (!"session".equals(module.getBean(ejbName).getNodeName()))
			throw new StartException("EJB00120", ejbName, new UnsupportedOperationException(
				"entity beans need the EJB code generator, which is not included in this server"));
		// name tracks what is being bound, so the NamingException handler can report the reference
		// or JNDI name that failed.
		String jarName = module.getModuleName(), name = null;
		// Any session-type other than exactly Stateful, including a missing one, makes the bean
		// stateless.
		boolean stateful = "Stateful".equals(module.getBeanText(ejbName, "session-type"));
		try {
			String jndiName = dm.getJNDIName(jarName, ejbName);
			Integer max = (Integer) dm.getBeanPoolSize(jarName).get(ejbName);
			Long timeOut = (Long) dm.getSessionTimeOuts(jarName).get(ejbName);
			BeanDetails details = new BeanDetails(appName, jarName, ejbName, module.getEJBVersion());
			BeanHandlerBase handler = newHandler(stateful);
			// Defaults apply when the deployment sets none: pool size 100 for stateful beans and
			// 10 for stateless ones, and session timeout 1800. So a stateful bean without a size
			// gets 100. The persistence manager is looked up only on a cluster node and is null
			// otherwise.
			handler.init(details, jndiName, loader, load(loader, module, ejbName, "ejb-class"), stateful,
				max != null ? max.intValue() : stateful ? 100 : 10, timeOut != null ? timeOut.longValue() : 1800,
				!info.isCluster() ? null : (SessionPersistenceManager) namingService
				.lookup("_MelnotecInternalBindings/_SessionPersistenceManager"));
			// Interfaces the descriptor omits are passed as null classes.
			HomeBase home = new HomeBase(handler, load(loader, module, ejbName, "home"), load(loader, module, ejbName,
				"remote"), load(loader, module, ejbName, "local-home"), load(loader, module, ejbName, "local"));
			beanDetailsMap.put(jndiName, details);
			// A local JNDI name is asked for only when the home has a local view.
			String localJNDIName = home.getLocalHome() == null ? null : dm.getLocalJNDIName(jarName, ejbName);
			// Recorded before any naming binding, so the maps hold the bean even if a later
			// reference or home binding fails.
			record(jndiName, home, localJNDIName);
			for (Iterator it = module.getResourceReferences(ejbName).iterator(); it.hasNext();) {
				// Each resource-ref is bound under its res-ref-name and linked to the resource the
				// deployment maps it to.
				name = XMLUtil.getTextFor((Element) it.next(), "res-ref-name");
				bindReference(jarName, ejbName, name, dm.getEjbResourceMapLink(jarName, ejbName, name), "resource-ref",
					null);
			}
			for (Iterator it = XMLUtil.getChildren(module.getBean(ejbName), "env-entry").iterator(); it.hasNext();) {
				Element entry = (Element) it.next();
				name = XMLUtil.getTextFor(entry, "env-entry-name");
				// Env-entries pass their value as the link and their type as an extra property.
				bindReference(jarName, ejbName, name, XMLUtil.getTextFor(entry, "env-entry-value"), "env-entry",
					XMLUtil.getTextFor(entry, "env-entry-type"));
			}
			// Reset to the home's JNDI name so that a failing bind is reported under it.
			name = jndiName;
			// No remote binding for a bean that has only local views.
			if (home.getRemoteHome() != null)
				namingService.bind(name, home.getRemoteHome());
			name = localJNDIName;
			if (name != null)
				namingService.bind(name, home.getLocalHome());
		} catch (NamingException ne) {
			// Reports the bean and the name last set. That may be a reference name, a JNDI name,
			// or null when the cluster's persistence manager lookup failed before any name was
			// set.
			throw new StartException("EJB00122", ejbName, name, ne);
		} catch (Exception e) {
			// Everything else lands here, including class loading, handler init and record.
			throw new StartException("EJB00121", ejbName, e);
		}
	}

	private void bindReference(String jarName, String ejbName, String name, String link, String type, String envType)
		throws NamingException {
		// type says whether this is a resource-ref or an env-entry; env-entry-type is added only
		// for env-entries.
		Properties props = new Properties();
		props.setProperty("type", type);
		if (envType != null)
			props.setProperty("env-entry-type", envType);
		namingService.bindReference(appName, jarName, ejbName, name, link, props);
	}

	/**
	 * Synchronized so the shared byte cache is filled once and never raced by two beans.
	 */
	private static synchronized Class defineObjectClass(BeanHandlerBase handler) throws Exception {
		final String name = EJBObjectClass.class.getName();
		if (objectClassBytes == null) {
			// If the resource is absent, in is null and readAllBytes throws NullPointerException,
			// which bindHome reports as EJB00121.
			InputStream in = EJBObjectClass.class.getResourceAsStream("EJBObjectClass.class");
			objectClassBytes = in.readAllBytes();
			in.close();
		}
		final byte[] bytes = objectClassBytes;
		// Each call makes a fresh loader that defines the class from the same bytes, so each bean
		// gets a distinct Class with its own static handler field. Every other class name is
		// delegated to EJBObjectClass's loader.
		Class cls = new ClassLoader(EJBObjectClass.class.getClassLoader()) {
			protected Class loadClass(String className, boolean resolve) throws ClassNotFoundException {
				return className.equals(name) ? defineClass(name, bytes, 0, bytes.length)
					: super.loadClass(className, resolve);
			}
		}.loadClass(name);
		// Sets the static field on the copy just defined, with a null target because the field is
		// static.
		cls.getField("handler").set(null, handler);
		return cls;
	}
}
