/*
 * Unexports an RMI object; for an EJBHomeBase, the object returned by its getRemoteHome is
 * unexported instead.
 */
package com.melnotec.util.rmi;

import com.melnotec.ejb.core.EJBHomeBase;

import java.rmi.*;
import java.rmi.server.UnicastRemoteObject;

/** Unexports the server's RMI objects. */
public class ProtonRemoteObject {

	public static boolean unexportObject(Remote obj, boolean force) throws NoSuchObjectException {
		if (obj instanceof EJBHomeBase)
			obj = ((EJBHomeBase) obj).getRemoteHome();
		return UnicastRemoteObject.unexportObject(obj, force);
	}
}
