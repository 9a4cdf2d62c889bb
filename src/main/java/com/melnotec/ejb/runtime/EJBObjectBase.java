/*
 * Turns calls on a bean's proxies into calls on its handler. Each EJBObjectBase makes at most one
 * local and one remote proxy, exporting the remote one with RMI on first use. invoke sorts calls
 * by declaring class: Object and RInterface methods are answered here, business methods go to
 * BeanHandlerBase.invoke, and EJBObject methods run on this object after the handler's check.
 */
package com.melnotec.ejb.runtime;

import com.melnotec.ejb.core.RInterface;

import java.lang.reflect.*;
import java.rmi.*;
import java.rmi.server.UnicastRemoteObject;

import javax.ejb.*;

/** Behind the EJBObject proxies (the remote one exported with RMI, the local one) of a stateful session or of a
 *  stateless bean: business methods go to the bean handler, the EJBObject methods are served here. */
public class EJBObjectBase implements InvocationHandler, EJBObject, EJBLocalObject {

	BeanHandlerBase handler;
	/**
	 * id is null for a stateless bean's shared object. For a session, bean is its instance and
	 * becomes null once the session is discarded.
	 */
	String id;
	Object bean;
	long lastUsed;
	private Object localProxy;
	private Remote remoteProxy, stub;

	EJBObjectBase(BeanHandlerBase handler, String id) {
		this.handler = handler;
		this.id = id;
	}

	synchronized Object getProxy(boolean local) throws RemoteException {
		Class intf = local ? handler.localIntf : handler.remoteIntf;
		if (intf == null)
			throw new IllegalStateException(handler.jndiName + " has no " + (local ? "local" : "remote") + " view");
		if (local && localProxy == null)
			localProxy = Proxy.newProxyInstance(handler.loader, new Class[] { intf, RInterface.class }, this);
		if (!local && remoteProxy == null) {
			remoteProxy = (Remote) Proxy.newProxyInstance(handler.loader, new Class[] { intf, RInterface.class }, this);
			// Exported on an anonymous port; the stub is kept for handles and isIdentical.
			stub = UnicastRemoteObject.exportObject(remoteProxy, 0);
		}
		return local ? localProxy : remoteProxy;
	}

	synchronized void unexport() {
		try {
			if (remoteProxy != null)
				UnicastRemoteObject.unexportObject(remoteProxy, true);
		} catch (NoSuchObjectException e) {
			// unexported before
		}
	}

	public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
		Class c = m.getDeclaringClass();
		if (c == Object.class)
			return m.getName().equals("equals") ? Boolean.valueOf(proxy == args[0]) : BeanHandlerBase.self(this, m, args);
		if (c == RInterface.class)
			return m.getName().equals("__melnotec_getJNDIName") ? handler.jndiName : Boolean.FALSE;
		if (!c.isAssignableFrom(EJBObjectBase.class))
			return handler.invoke(this, m, args, proxy == localProxy);
		handler.check(this, proxy == localProxy);
		return BeanHandlerBase.self(this, m, args);
	}

	public EJBHome getEJBHome() throws RemoteException {
		return (EJBHome) handler.home.getRemoteHome();
	}

	public EJBLocalHome getEJBLocalHome() {
		return (EJBLocalHome) handler.home.getLocalHome();
	}

	public Object getPrimaryKey() {
		throw new EJBException("A session bean has no primary key");
	}

	public void remove() {
		handler.remove(this);
	}

	public Handle getHandle() throws RemoteException {
		// Exporting first makes sure the stub exists.
		getProxy(false);
		return new HandleImpl(handler.jndiName, id, (EJBObject) stub);
	}

	public boolean isIdentical(EJBObject object) {
		return object != null && (object == remoteProxy || object.equals(stub));
	}

	public boolean isIdentical(EJBLocalObject object) {
		return object != null && object == localProxy;
	}
}
