/*
 * Remote home of the counter bean; create returns a new Counter.
 */
package com.melnotec.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CounterHome extends EJBHome {

    Counter create() throws CreateException, RemoteException;
}
