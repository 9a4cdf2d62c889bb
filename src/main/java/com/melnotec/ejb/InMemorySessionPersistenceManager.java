/*
 * Holds serialized stateful session states in memory, in a SessionArchive, each with an expiry
 * time. load, size and getSessionArchive first purge expired entries, and removeAll reuses the
 * same sweep to also drop every key with a given prefix. purge is called only from synchronized
 * methods. handleSessionBeanStateChange maps method id 1 to store and 2 to remove, and ignores
 * other ids.
 */
package com.melnotec.ejb;

import com.melnotec.services.ejb.spi.SessionPersistence;
import com.melnotec.services.framework.ServiceContext;
import com.melnotec.util.cluster.SessionArchive;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Map;

/** Keeps the stateful session state of a clustered node in memory; a timeout is the time (ms) the session expires, 0 never. */
public class InMemorySessionPersistenceManager implements SessionPersistenceManager, SessionPersistence {

	private SessionArchive sessions = new SessionArchive();

	public InMemorySessionPersistenceManager(PoolManager poolManager, ServiceContext context) {
	}

	public synchronized void store(String key, byte[] state, long timeOut) throws RemoteException {
		sessions.put(key, state, timeOut);
	}

	public synchronized byte[] load(String key) throws RemoteException {
		purge(null);
		return (byte[]) sessions.getStates().get(key);
	}

	public synchronized void remove(String key) throws RemoteException {
		sessions.remove(key);
	}

	public synchronized void removeAll(String keyPrefix) throws RemoteException {
		purge(keyPrefix);
	}

	private void purge(String keyPrefix) throws RemoteException {
		long now = System.currentTimeMillis();
		// Keys are copied first because remove changes the archive during the sweep.
		Object[] keys = sessions.getStates().keySet().toArray();
		for (int i = 0; i < keys.length; i++) {
			String key = (String) keys[i];
			long timeOut = sessions.getTimeOut(key);
			// A key goes if it has the prefix, or if its timeout is positive and already passed; a
			// timeout of 0 never expires. With now=5000, timeout 4000 is removed while 6000 and 0
			// stay. A null prefix leaves only expiry.
			if (keyPrefix != null && key.startsWith(keyPrefix) || timeOut > 0 && timeOut < now)
				remove(key);
		}
	}

	public synchronized int size() throws RemoteException {
		purge(null);
		return sessions.getStates().size();
	}

	public synchronized SessionArchive getSessionArchive() throws RemoteException {
		purge(null);
		// Fills a new manager's archive through setSessionArchive, so the caller gets a separate
		// archive object holding the same state arrays, not the live one.
		InMemorySessionPersistenceManager copy = new InMemorySessionPersistenceManager(null, null);
		copy.setSessionArchive(sessions);
		return copy.sessions;
	}

	public synchronized void setSessionArchive(SessionArchive archive) throws RemoteException {
		for (Iterator it = archive.getStates().entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			// Each entry goes through store with its own timeout; entries already here that are
			// absent from the given archive are kept.
			store((String) e.getKey(), (byte[]) e.getValue(), archive.getTimeOut((String) e.getKey()));
		}
	}

	public void handleSessionBeanStateChange(String key, byte[] bytes, long timeOut, int methodId) throws RemoteException {
		if (methodId == 1)
			store(key, bytes, timeOut);
		else if (methodId == 2)
			remove(key);
	}
}
