package com.melnotec.ejb;

import com.melnotec.util.cluster.SessionArchive;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Keeps the serialized state of stateful session beans of a clustered node,
 * each under its key with its timeout (the time it expires, in milliseconds).
 */
public interface SessionPersistenceManager extends Remote {

	void store(String key, byte[] state, long timeOut) throws RemoteException;

	byte[] load(String key) throws RemoteException;

	void remove(String key) throws RemoteException;

	void removeAll(String keyPrefix) throws RemoteException;

	int size() throws RemoteException;

	SessionArchive getSessionArchive() throws RemoteException;

	void setSessionArchive(SessionArchive archive) throws RemoteException;
}
