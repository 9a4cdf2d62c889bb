/*
 * Remote view of the test counter bean: add to a total, look up environment names, start timers.
 */
package com.melnotec.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBObject;

public interface Counter extends EJBObject {

    int add(int n) throws RemoteException;

    String call(String name) throws RemoteException, CreateException;

    void timer(long ms) throws RemoteException;
}
