/*
 * Runs a session bean's instances and counts what happens to them. A stateless handler keeps a
 * ShrinkingPool of instances, made and dropped through its ObjectFactory callbacks, behind one
 * shared EJBObjectBase. A stateful one maps session ids to EJBObjectBase objects, each holding its
 * own instance and, given a SessionPersistenceManager, copied there after every create and call.
 * After invalidate, check refuses every call.
 */
package com.melnotec.ejb.runtime;

import com.melnotec.ejb.*;
import com.melnotec.ejb.timer.TimerServiceImpl;
import com.melnotec.ejb.util.*;
import com.melnotec.services.naming.NamingServiceImpl;
import com.melnotec.util.messages.PLogger;
import com.melnotec.util.pool.*;
import com.melnotec.util.text.TextUtility;

import java.io.*;
import java.lang.reflect.*;
import java.rmi.*;
import java.util.*;

import javax.ejb.*;
import javax.ejb.Timer;

/** The runtime of a session bean, EJB 1.1 or 2.0: its instances (a pool for a stateless bean, one per client
 *  session for a stateful one), every call into them, and its counters. */
public class BeanHandlerBase implements ObjectFactory {

	private static PLogger pLogger = PLogger.getLogger(BeanHandlerBase.class.getName());
	private static final String[] NAMES = { "Created", "Destroyed", "Instantiated", "Waiting threads", "Exceptions",
		"Timed out", "Method calls", "Pool waits", "Loads", "Stores" };
	private static final int CREATED = 0, DESTROYED = 1, INSTANTIATED = 2, WAITING = 3, EXCEPTIONS = 4, TIMEDOUT = 5,
		CALLS = 6, POOLWAITS = 7, LOADS = 8, STORES = 9;
	/**
	 * Shared by all handlers and guarded by the class lock, so session ids stay distinct across
	 * beans.
	 */
	private static long lastId;

	private int[] counts = new int[NAMES.length];
	BeanDetails details;
	String jndiName;
	ClassLoader loader;
	Class beanClass, remoteIntf, localIntf;
	HomeBase home;
	private ShrinkingPool pool;
	private EJBObjectBase statelessObject;
	private Map sessions;
	private int maxSessions;
	private long timeout;
	private SessionPersistenceManager ssnMgr;
	private TimerService timerService;
	private volatile boolean valid = true;

	public void init(BeanDetails details, String jndiName, ClassLoader loader, Class beanClass, boolean stateful,
		int maxPoolSize, long timeOut, SessionPersistenceManager ssnMgr) throws InstantiationException {
		this.details = details;
		this.jndiName = jndiName;
		this.loader = loader;
		this.beanClass = beanClass;
		// timeOut is given in seconds and kept in milliseconds, so 600 becomes 600000; zero means
		// sessions never time out.
		this.timeout = timeOut * 1000;
		this.ssnMgr = ssnMgr;
		if (stateful) {
			sessions = new HashMap();
			maxSessions = maxPoolSize;
			StatefulHandlers.addStatefulHandler(jndiName, this);
		} else {
			statelessObject = new EJBObjectBase(this, null);
			Properties props = new Properties();
			props.setProperty("MAX_SIZE", String.valueOf(maxPoolSize));
			// The pool calls back create and destroyObject on this handler to make and drop
			// instances.
			pool = new ShrinkingPool(jndiName, this, props);
		}
		// This map entry lets the timer service find the handler by JNDI name when a timer fires.
		ProxyContextHolderMap.put(jndiName, this);
	}

	private void count(int counter, int delta) {
		synchronized (counts) {
			counts[counter] += delta;
		}
	}

	private int get(int counter) {
		synchronized (counts) {
			return counts[counter];
		}
	}

	Object call(Object bean, String name, Class[] types, Object[] args) throws Exception {
		Method m = beanClass.getMethod(name, types);
		Thread thread = Thread.currentThread();
		ClassLoader cl = thread.getContextClassLoader();
		// The current component ("application;jar;ejb") and the context loader are set only for
		// the call and restored in finally, even when the bean throws.
		String prev = NamingServiceImpl.setCurrentComponent(details.getApplicationName() + ";" + details.getJarName()
			+ ";" + details.getEjbName());
		thread.setContextClassLoader(loader);
		try {
			return m.invoke(bean, args);
		} catch (InvocationTargetException e) {
			if (e.getTargetException() instanceof Error)
				throw (Error) e.getTargetException();
			throw (Exception) e.getTargetException();
		} finally {
			thread.setContextClassLoader(cl);
			NamingServiceImpl.setCurrentComponent(prev);
		}
	}

	static Object self(Object target, Method m, Object[] args) throws Throwable {
		try {
			return target.getClass().getMethod(m.getName(), m.getParameterTypes()).invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}

	private Object newBean(EJBObjectBase object, String create, Class[] types, Object[] args) throws Exception {
		Object bean = beanClass.newInstance();
		// The session context is bound to the given EJBObjectBase before the create method runs.
		// INSTANTIATED counts only beans whose two calls both succeeded.
		call(bean, "setSessionContext", new Class[] { SessionContext.class },
			new Object[] { new SessionContextImpl(this, object) });
		call(bean, create, types, args);
		count(INSTANTIATED, 1);
		return bean;
	}

	public Object create() throws Exception {
		return newBean(statelessObject, "ejbCreate", new Class[0], null);
	}

	public void destroyObject(Object bean) {
		try {
			call(bean, "ejbRemove", new Class[0], null);
		} catch (Exception e) {
			pLogger.logMessage("EJB00110", jndiName, e);
		}
		count(DESTROYED, 1);
	}

	void check(EJBObjectBase object, boolean local) throws Exception {
		// Passes when the handler is bound and the object is absent, has no id (the stateless
		// shared object) or still holds its bean. Otherwise the message tells a removed session
		// from an unbound bean.
		if (valid && (object == null || object.id == null || object.bean != null))
			return;
		String msg = jndiName + (valid ? ": the session was removed" : " is not bound any more");
		if (local)
			throw new NoSuchObjectLocalException(msg);
		throw new NoSuchObjectException(msg);
	}

	private Throwable clientException(Method m, Throwable t, boolean local, EJBObjectBase session) {
		Class[] declared = m.getExceptionTypes();
		for (int i = 0; i < declared.length; i++) {
			// An application exception (declared by the method and neither runtime nor remote)
			// goes back unchanged, uncounted, and without discarding the session.
			if (declared[i].isInstance(t) && !(t instanceof RuntimeException) && !(t instanceof RemoteException))
				return t;
		}
		count(EXCEPTIONS, 1);
		pLogger.logMessage("EJB00111", jndiName + "." + m.getName(), t);
		// Any other throwable counts as a system exception: the session's instance is dropped, and
		// the throwable is wrapped as EJBException for local callers or RemoteException for remote
		// ones.
		if (session != null && session.bean != null)
			discard(session);
		if (local)
			return t instanceof EJBException ? t : new EJBException(t instanceof Exception ? (Exception) t
				: new Exception(t.toString()));
		return t instanceof RemoteException ? t : new RemoteException(t.toString(), t);
	}

	public Object create(Method m, Object[] args, boolean local) throws Throwable {
		check(null, local);
		// CREATED is counted before the session limit is checked, so refused creates are counted
		// too.
		count(CREATED, 1);
		if (sessions == null)
			return statelessObject.getProxy(local);
		EJBObjectBase object;
		synchronized (BeanHandlerBase.class) {
			// Ids are the current time in base 36 plus a running number; time 1000 with counter 7
			// gives "rs.7".
			object = new EJBObjectBase(this, Long.toString(System.currentTimeMillis(), 36) + "." + (++lastId));
		}
		try {
			if (getReadyPoolSize() >= maxSessions)
				throw new EJBException(jndiName + " has its maximum of " + maxSessions + " sessions");
			// The create method's name comes from the home method's, so createFoo becomes
			// ejbCreateFoo.
			object.bean = newBean(object, "ejbC" + m.getName().substring(1), m.getParameterTypes(), args);
		} catch (Throwable t) {
			throw clientException(m, t, local, null);
		}
		object.lastUsed = System.currentTimeMillis();
		synchronized (this) {
			sessions.put(object.id, object);
		}
		store(object);
		return object.getProxy(local);
	}

	public Object invoke(EJBObjectBase object, Method m, Object[] args, boolean local) throws Throwable {
		count(CALLS, 1);
		if (sessions != null) {
			// Locking the object runs calls on one session one at a time and keeps expire from
			// discarding it mid-call.
			synchronized (object) {
				check(object, local);
				try {
					return call(object.bean, m.getName(), m.getParameterTypes(), args);
				} catch (Throwable t) {
					throw clientException(m, t, local, object);
				} finally {
					// lastUsed and the persisted copy are updated after failed calls too; store
					// skips a session whose instance was just discarded.
					object.lastUsed = System.currentTimeMillis();
					store(object);
				}
			}
		}
		check(null, local);
		Object bean = null;
		try {
			bean = borrow();
			return call(bean, m.getName(), m.getParameterTypes(), args);
		} catch (Throwable t) {
			throw clientException(m, t, local, null);
		} finally {
			if (bean != null)
				pool.release(bean);
		}
	}

	private Object borrow() throws Exception {
		// Decided before getObject: the call counts as waiting when no instance is free and the
		// pool is full. WAITING is decremented afterwards, so it holds the current waiters, while
		// POOLWAITS only grows.
		boolean wait = pool.freeSize() == 0 && pool.size() >= pool.getMaxPoolSize();
		if (wait) {
			count(WAITING, 1);
			count(POOLWAITS, 1);
		}
		try {
			return pool.getObject();
		} finally {
			if (wait)
				count(WAITING, -1);
		}
	}

	void remove(EJBObjectBase object) {
		if (sessions != null) {
			synchronized (object) {
				if (object.bean == null)
					throw new NoSuchObjectLocalException(jndiName + ": the session was removed");
				try {
					call(object.bean, "ejbRemove", new Class[0], null);
				} catch (Exception e) {
					count(EXCEPTIONS, 1);
					throw new EJBException(e);
				} finally {
					discard(object);
				}
			}
		}
	}

	private void discard(EJBObjectBase object) {
		synchronized (this) {
			sessions.remove(object.id);
		}
		// A null bean makes check refuse any later call on this object.
		object.bean = null;
		object.unexport();
		count(DESTROYED, 1);
		try {
			if (ssnMgr != null)
				ssnMgr.remove(jndiName + ";" + object.id);
		} catch (RemoteException e) {
			pLogger.logMessage("EJB00112", jndiName, e);
		}
	}

	public void expire(long now) {
		Object[] all;
		synchronized (this) {
			all = sessions.values().toArray();
		}
		// A timeout of zero ends the loop at once. Otherwise, with timeout 600000, lastUsed 1000
		// and now 601001, the gap 600001 exceeds it and the session is discarded.
		for (int i = 0; i < all.length && timeout > 0; i++) {
			EJBObjectBase object = (EJBObjectBase) all[i];
			synchronized (object) {
				if (object.bean != null && now - object.lastUsed > timeout) {
					count(TIMEDOUT, 1);
					discard(object);
				}
			}
		}
	}

	private void store(EJBObjectBase object) {
		if (ssnMgr == null || object.bean == null)
			return;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object.bean);
			out.close();
			// The persisted entry is keyed "jndiName;id" and expires at lastUsed plus timeout, or
			// at Long.MAX_VALUE without a timeout. A failed write is only logged.
			ssnMgr.store(jndiName + ";" + object.id, bytes.toByteArray(),
				timeout > 0 ? object.lastUsed + timeout : Long.MAX_VALUE);
			count(STORES, 1);
		} catch (Exception e) {
			pLogger.logMessage("EJB00112", jndiName, e);
		}
	}

	Object getEJBObject(String id) throws Exception {
		check(null, false);
		if (sessions == null)
			return statelessObject.getProxy(false);
		EJBObjectBase object;
		synchronized (this) {
			object = (EJBObjectBase) sessions.get(id);
		}
		// A session not in memory is looked up in the persistence manager, as when another node
		// stored it. Its instance is deserialized with the bean's loader and a new session
		// context.
		byte[] state = object == null && ssnMgr != null ? ssnMgr.load(jndiName + ";" + id) : null;
		if (state != null) {
			object = new EJBObjectBase(this, id);
			object.bean = new BeanObjectInputStream(new ByteArrayInputStream(state), loader,
				new SessionContextImpl(this, object)).readObject();
			object.lastUsed = System.currentTimeMillis();
			synchronized (this) {
				// If another thread registered the same id meanwhile, that thread's object is kept
				// and this one dropped.
				if (sessions.get(id) == null)
					sessions.put(id, object);
				object = (EJBObjectBase) sessions.get(id);
			}
			count(LOADS, 1);
		}
		if (object == null)
			throw new NoSuchObjectException(jndiName + ": no session " + id);
		return object.getProxy(false);
	}

	public void invalidate() {
		// Cleared first so that check refuses new calls while the objects are being unexported.
		valid = false;
		ProxyContextHolderMap.removeJNDIName(jndiName);
		if (sessions == null) {
			statelessObject.unexport();
			pool.close();
			return;
		}
		StatefulHandlers.removeStatefulHandler(jndiName);
		Object[] all;
		synchronized (this) {
			all = sessions.values().toArray();
			sessions.clear();
		}
		for (int i = 0; i < all.length; i++)
			((EJBObjectBase) all[i]).unexport();
		try {
			if (ssnMgr != null)
				ssnMgr.removeAll(jndiName + ";");
		} catch (RemoteException e) {
			pLogger.logMessage("EJB00112", jndiName, e);
		}
	}

	synchronized TimerService getTimerService() {
		// Only stateless beans implementing TimedObject get a timer service: a lazily made view of
		// the service-wide one, limited to this application and JNDI name.
		if (sessions != null || !TimedObject.class.isAssignableFrom(beanClass))
			throw new IllegalStateException(jndiName + " is not a stateless session bean implementing TimedObject");
		if (timerService == null)
			timerService = new TimerServiceImpl((TimerServiceImpl) EJBRuntimeRepository.get("TimerService"),
				details.getApplicationName(), jndiName);
		return timerService;
	}

	public void timeout(Timer timer) throws Throwable {
		invoke(statelessObject, TimedObject.class.getMethod("ejbTimeout", new Class[] { Timer.class }),
			new Object[] { timer }, true);
	}

	public int modifyBeanPoolSize(int poolSize) {
		if (pool == null)
			return maxSessions = Math.max(poolSize, 1);
		pool.setMaxPoolSize(poolSize);
		return pool.getMaxPoolSize();
	}

	public int getBeanPoolSize() {
		return pool != null ? pool.getMaxPoolSize() : maxSessions;
	}

	public int getMinBeanPoolSize() {
		return pool != null ? pool.getMinPoolSize() : 0;
	}

	public int getFreePoolSize() {
		return pool != null ? pool.freeSize() : 0;
	}

	public int getReadyPoolSize() {
		if (pool != null)
			return pool.inUseSize();
		synchronized (this) {
			return sessions.size();
		}
	}

	public int getCreatedCount() {
		return get(CREATED);
	}

	public int getDestroyCount() {
		return get(DESTROYED);
	}

	public int getInstantationCount() {
		return get(INSTANTIATED);
	}

	public int getWaitingThreadCount() {
		return get(WAITING);
	}

	public int getExceptionEmissionCount() {
		return get(EXCEPTIONS);
	}

	public int getTimeOutBeanCount() {
		return get(TIMEDOUT);
	}

	public void summary(PrintWriter pw) {
		int[] values = { getReadyPoolSize(), 0, 0, get(POOLWAITS), get(CALLS), 0, get(LOADS), get(STORES) };
		int[] widths = { 6, 10, 8, 10, 10, 10, 9, 10 };
		for (int i = 0; i < values.length; i++)
			pw.print(TextUtility.leftAlign(String.valueOf(values[i]), widths[i]));
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(sessions == null ? "Stateless" : "Stateful").append(" session bean ")
			.append(details.getEjbName()).append(" of ").append(details.getApplicationName()).append('/')
			.append(details.getJarName()).append(valid ? "" : " (not bound)").append("\nMax pool size = ")
			.append(getBeanPoolSize()).append(", in use = ").append(getReadyPoolSize()).append(", free = ")
			.append(getFreePoolSize()).append(sessions == null ? "" : ", session timeout (s) = " + timeout / 1000);
		for (int i = 0; i < NAMES.length; i++)
			sb.append(i % 5 == 0 ? "\n" : ", ").append(NAMES[i]).append(" = ").append(get(i));
		return sb.toString();
	}
}
