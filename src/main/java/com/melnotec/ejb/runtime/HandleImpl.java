package com.melnotec.ejb.runtime;

import java.lang.reflect.Proxy;
import java.rmi.*;

import javax.ejb.*;
import javax.naming.*;

/** The handle of a session's EJBObject (or of a home): the JNDI name and session id, resolved through
 *  new InitialContext(), so that another node of the cluster finds the session. */
public class HandleImpl implements Handle, HomeHandle {

	private String jndiName, id;
	private EJBObject object;

	HandleImpl(String jndiName, String id, EJBObject object) {
		this.jndiName = jndiName;
		this.id = id;
		this.object = object;
	}

	public EJBHome getEJBHome() throws RemoteException {
		try {
			return (EJBHome) new InitialContext().lookup(jndiName);
		} catch (NamingException e) {
			throw new RemoteException("Cannot look up " + jndiName, e);
		}
	}

	public EJBObject getEJBObject() throws RemoteException {
		Object home;
		try {
			home = getEJBHome();
		} catch (RemoteException e) {
			return object;
		}
		if (!Proxy.isProxyClass(home.getClass()) || !(Proxy.getInvocationHandler(home) instanceof HomeBase))
			return object;
		try {
			return (EJBObject) ((HomeBase) Proxy.getInvocationHandler(home)).__melnotec_getBeanHandlerBase()
				.getEJBObject(id);
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new RemoteException("Cannot reach the session " + id + " of " + jndiName, e);
		}
	}
}
