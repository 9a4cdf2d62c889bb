/*
 * Home interface for the test bean, whose create method returns the Hello remote.
 */
package com.melnotec.j2ee.deploy.testapp;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface HelloHome extends EJBHome {

	Hello create() throws CreateException, RemoteException;
}
