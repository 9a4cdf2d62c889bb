/*
 * Delivers each message to a pooled bean instance of the MDB described by its MDBHelper. For the
 * call it switches the thread's context class loader and naming component to the bean's, and
 * restores both afterwards.
 */
package com.melnotec.ejb.mdb;

import com.melnotec.services.naming.NamingServiceImpl;
import com.melnotec.util.messages.PLogger;

import javax.jms.*;

/**
 * The listener of an MDB's sessions: hands each message to a bean instance
 * of the MDB's pool, in the bean's naming component and class loader.
 */
public class MDBHandler implements MessageListener {

	static PLogger pLogger = PLogger.getLogger(MDBHandler.class.getName());

	/**
	 * Set through setMaxMDBThreads; MDBUtil.getNewThreadPool caps a bean's thread count with it
	 * when it is positive.
	 */
	static int maxMDBThreads;

	private MDBHelper helper;

	public MDBHandler(MDBHelper helper, XASession xaSession, Session session, JMSServerSessionPool pool) {
		this.helper = helper;
	}

	public static void setMaxMDBThreads(int max) {
		maxMDBThreads = max;
	}

	public void onMessage(Message message) {
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		// The component is app;jar;ejb; the previous one is kept so finally can restore it.
		String component = NamingServiceImpl.setCurrentComponent(helper.appName + ";" + helper.jarName + ";" + helper.ejbName);
		Object bean = null;
		try {
			thread.setContextClassLoader(helper.classLoader);
			bean = helper.pool.getObject();
			((MessageListener) bean).onMessage(message);
		} catch (Throwable th) {
			// Any failure, including the bean's own exceptions, is logged and not rethrown.
			pLogger.logMessage("EJB50080", "onMessage failed in the MDB " + helper.ejbName, th);
		} finally {
			// The bean goes back to the pool only if it was obtained, and even when its onMessage
			// threw.
			if (bean != null)
				helper.pool.release(bean);
			thread.setContextClassLoader(loader);
			NamingServiceImpl.setCurrentComponent(component);
		}
	}
}
