/*
 * Starts and stops message-driven beans. bindMDB builds an MDBHelper with its bean pool and server
 * session pool and registers it under a key; stopApp takes an application's helpers out and closes
 * their connection, bean pool and thread pool. The static helpers map is guarded by synchronizing
 * on itself, while closing happens outside that lock. A helper is registered only after all its
 * parts are built.
 */
package com.melnotec.ejb.mdb;

import com.melnotec.services.ejb.StartException;
import com.melnotec.services.framework.ServiceContext;
import com.melnotec.services.naming.spi.NamingService;
import com.melnotec.util.j2ee.xml.*;
import com.melnotec.util.messages.PLogger;
import com.melnotec.util.thread.ThreadPool;

import java.util.*;

/**
 * The registry of the running message-driven beans, keyed ear;jar;beanClass.
 */
public class MDBUtil {

	static PLogger pLogger = PLogger.getLogger(MDBUtil.class.getName());

	private static Map helpers = new HashMap();

	public static String key(Ejb20Module module, String ejbName) {
		// Two beans of one module sharing a class get the same key, so binding the second closes
		// and replaces the first.
		return module.getEnterpriseName() + ";" + module.getModuleName() + ";" + module.getClassName(ejbName);
	}

	public static void bindMDB(String appName, Ejb20Module module, String ejbName, DeployModule deployModule,
			ClassLoader beanClassLoader, Map mdbDetails, ServiceContext context) throws StartException {
		String key = key(module, ejbName);
		MDBHelper helper;
		synchronized (helpers) {
			// Any helper already under the key is taken out and closed before the new one opens
			// its connection.
			helper = (MDBHelper) helpers.remove(key);
		}
		if (helper != null) // left by a start that failed
			close(helper);
		helper = null;
		try {
			helper = new MDBHelper(appName, module, ejbName, (DefaultDeployModule) deployModule, beanClassLoader,
					(NamingService) context.getService("NamingService"));
			// A durable subscription needs a client ID, and the key serves as it.
			if (helper.durable)
				helper.connection.setClientID(key);
			Properties props = new Properties();
			// The bean pool starts empty and grows up to the bean's configured maximum;
			// REFRESH_INTERVAL is passed to the pool as 300.
			props.setProperty("MIN_SIZE", "0");
			props.setProperty("MAX_SIZE", helper.getSSPMaxPoolSize() + "");
			props.setProperty("REFRESH_INTERVAL", "300");
			helper.pool = new MDBPool(helper, props);
			helper.sessionPool = new JMSServerSessionPool(helper);
		} catch (Exception e) {
			// helper is still null when the MDBHelper constructor itself threw.
			if (helper != null)
				close(helper);
			throw new StartException("EJB50082", "Cannot start the MDB " + ejbName, e);
		}
		synchronized (helpers) {
			helpers.put(key, helper);
		}
		// The caller's map gets the helper under the same key.
		mdbDetails.put(key, helper);
	}

	public static MDBHelper getMDBHelper(String key) {
		synchronized (helpers) {
			return (MDBHelper) helpers.get(key);
		}
	}

	public static MDBPool getMDBPool(String key) {
		MDBHelper helper = getMDBHelper(key);
		return helper == null ? null : helper.pool;
	}

	public static ThreadPool getNewThreadPool(MDBHelper helper) {
		int max = helper.getSSPMaxPoolSize();
		// Uses the smaller of the pool maximum and maxMDBThreads when the latter is positive: a
		// pool of 10 with maxMDBThreads 4 gives 4, and with 0 gives 10.
		if (MDBHandler.maxMDBThreads > 0 && MDBHandler.maxMDBThreads < max)
			max = MDBHandler.maxMDBThreads;
		// Kept on the helper so close can shut it down.
		helper.threadPool = new ThreadPool(1, max, 60);
		return helper.threadPool;
	}

	public static void stopApp(String appName) {
		ArrayList stopped = new ArrayList();
		synchronized (helpers) {
			for (Iterator it = helpers.keySet().iterator(); it.hasNext();) {
				MDBHelper helper = (MDBHelper) helpers.get(it.next());
				// A null appName matches every helper, which is how shutdown stops them all.
				if (appName == null || appName.equals(helper.appName)) {
					stopped.add(helper);
					// Removed through the iterator, which avoids ConcurrentModificationException
					// during the key-set walk.
					it.remove();
				}
			}
		}
		for (Iterator it = stopped.iterator(); it.hasNext();)
			close((MDBHelper) it.next());
	}

	public static void shutdown() {
		stopApp(null);
	}

	private static void close(MDBHelper helper) {
		// Each step runs even if closing the connection fails; pool and thread pool may still be
		// null for a helper whose start failed.
		try {
			helper.connection.close();
		} catch (Exception e) {
			pLogger.logMessage("EJB50083", "Cannot close the connection of the MDB " + helper.ejbName, e);
		}
		if (helper.pool != null)
			helper.pool.close();
		if (helper.threadPool != null)
			helper.threadPool.close();
	}
}
