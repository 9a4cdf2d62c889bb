/*
 * Maps JNDI names to bean handlers for one node; adding, looking up and removing are synchronized
 * on the instance. A lookup of an unbound name throws IllegalArgumentException rather than
 * returning null.
 */
package com.melnotec.ejb;

import com.melnotec.ejb.config.EJBServiceProperties;
import com.melnotec.ejb.core.BeanHandler;
import com.melnotec.ejb.runtime.BeanHandlerBase;
import com.melnotec.services.framework.ServiceContext;

import java.util.*;

/** The pool manager of a standalone node. */
public class PoolManagerImpl implements PoolManager {

	private Map handlers = new HashMap();

	public PoolManagerImpl(EJBServiceProperties properties, ServiceContext serviceContext) {
	}

	public synchronized void addBeanHandler(String jndiName, BeanHandler beanHandler) {
		// Adding the same JNDI name again replaces the earlier handler.
		handlers.put(jndiName, beanHandler);
	}

	public synchronized BeanHandler getBeanHandler(String jndiName) {
		// Checks containsKey rather than testing for null, so a name bound to a null handler
		// returns null instead of failing.
		if (!handlers.containsKey(jndiName))
			throw new IllegalArgumentException("No EJB is bound at " + jndiName);
		return (BeanHandler) handlers.get(jndiName);
	}

	public int modifyBeanPoolSize(String jndiName, int poolSize) {
		// Only the lookup holds this object's lock; the handler found must be a BeanHandlerBase.
		return ((BeanHandlerBase) getBeanHandler(jndiName)).modifyBeanPoolSize(poolSize);
	}

	public synchronized void removeEJBProperty(String jndiName) {
		handlers.remove(jndiName);
	}
}
