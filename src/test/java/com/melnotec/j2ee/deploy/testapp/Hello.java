/*
 * Remote interface that the test session bean's hello method serves.
 */
package com.melnotec.j2ee.deploy.testapp;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface Hello extends EJBObject {

	String hello(String name) throws RemoteException;
}
