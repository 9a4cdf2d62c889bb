package com.melnotec.ejb;

import com.melnotec.ejb.config.EJBServiceProperties;
import com.melnotec.ejb.core.BeanHandler;
import com.melnotec.services.framework.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBException;

/**
 * The pool manager of a clustered node: it hands out a bean's handler under the
 * bean's lock in the cluster's lock server.
 */
public class ClusteredPoolManagerImpl extends PoolManagerImpl {

	private LockService lockService;

	public ClusteredPoolManagerImpl(LockService lockService, EJBServiceProperties props, ServiceContext context) {
		super(props, context);
		this.lockService = lockService;
	}

	public BeanHandler getBeanHandler(String jndiName) {
		try {
			lockService.lock(jndiName, "handler");
			try {
				return super.getBeanHandler(jndiName);
			} finally {
				lockService.unlock(jndiName, "handler");
			}
		} catch (RemoteException e) {
			throw new EJBException(e);
		}
	}
}
