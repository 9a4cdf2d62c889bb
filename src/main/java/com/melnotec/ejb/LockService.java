package com.melnotec.ejb;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The cluster's lock server: a lock table per bean, holding the keys locked in it.
 */
public interface LockService extends Remote {

	void lock(String beanName, Object key) throws RemoteException;

	void unlock(String beanName, Object key) throws RemoteException;

	void removeTablesForBean(String beanName) throws RemoteException;
}
