/*
 * Serves locks as keys in per-bean sets. lock adds the key, waiting on the server's monitor while
 * the key is held, and unlock removes it and wakes all waiters, who retry. A second lock of a held
 * key waits even from its own holder.
 */
package com.melnotec.ejb;

import java.rmi.RemoteException;
import java.util.*;

/**
 * The lock server of a clustered node: bean name to the set of its locked keys.
 */
public class LockServer implements LockService {

	private Map tables = new HashMap();

	/**
	 * Creates the bean's set on first use; it must be called while holding the monitor.
	 */
	private Set table(String beanName) {
		Set table = (Set) tables.get(beanName);
		if (table == null) {
			table = new HashSet();
			tables.put(beanName, table);
		}
		return table;
	}

	public synchronized void lock(String beanName, Object key) throws RemoteException {
		try {
			// The table is fetched again after each wakeup, since removeTablesForBean may have
			// dropped it.
			while (!table(beanName).add(key))
				wait();
		} catch (InterruptedException e) {
			throw new RemoteException("Interrupted waiting for the lock of " + beanName, e);
		}
	}

	public synchronized void unlock(String beanName, Object key) {
		Set table = (Set) tables.get(beanName);
		// Unlocking an unheld key or an unknown bean does nothing and wakes no one.
		if (table != null && table.remove(key))
			notifyAll();
	}

	public synchronized void removeTablesForBean(String beanName) {
		// Drops every key of the bean, so waiters retry on a fresh, empty set.
		tables.remove(beanName);
		notifyAll();
	}
}
