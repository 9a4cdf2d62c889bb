package com.melnotec.services.ejb.spi;

import java.rmi.RemoteException;

/**
 * Takes the changes of stateful session state that another node of the cluster made.
 */
public interface SessionPersistence {

	void handleSessionBeanStateChange(String key, byte[] bytes, long timeOut, int methodId) throws RemoteException;
}
