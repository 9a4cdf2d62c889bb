/*
 * Serves as the invocation handler of a session bean's home proxies, built in the constructor for
 * whichever of the remote and local home interfaces are given. Every call on a proxy comes to
 * invoke, which answers equals by identity and sends methods of HomeBase's own types and of
 * EJBLocalHome to BeanHandlerBase.self. Every other method goes to the handler's create, with a
 * flag set when the call came through the local proxy.
 */
package com.melnotec.ejb.runtime;

import java.lang.reflect.*;
import java.rmi.*;

import javax.ejb.*;

/** The home of a session bean, behind its home proxies (the remote one, exported with RMI when bound, and the
 *  local one): create methods go to the bean handler. */
public class HomeBase extends com.melnotec.ejb.core.EJBHomeBase implements InvocationHandler, EJBHomeBase {

	private BeanHandlerBase handler;
	private Remote remoteHome;
	private Object localHome;

	public HomeBase(BeanHandlerBase handler, Class home, Class remote, Class localHomeIntf, Class local) {
		this.handler = handler;
		// The handler is linked to this home before the proxies are made; a null home or local
		// home interface leaves that proxy null, which getRemoteHome or getLocalHome then return.
		handler.home = this;
		handler.remoteIntf = remote;
		handler.localIntf = local;
		if (home != null)
			remoteHome = (Remote) Proxy.newProxyInstance(handler.loader, new Class[] { home, EJBHomeBase.class }, this);
		if (localHomeIntf != null)
			localHome = Proxy.newProxyInstance(handler.loader, new Class[] { localHomeIntf, EJBHomeBase.class }, this);
	}

	public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
		Class c = m.getDeclaringClass();
		if (c == Object.class && m.getName().equals("equals"))
			return Boolean.valueOf(proxy == args[0]);
		// A declaring class that HomeBase.class can be assigned to is one of HomeBase's own
		// supertypes, such as Object for hashCode and toString; anything else is treated as a
		// create method.
		if (c.isAssignableFrom(HomeBase.class) || c == EJBLocalHome.class)
			return BeanHandlerBase.self(this, m, args);
		return handler.create(m, args, proxy == localHome);
	}

	public void remove(Handle handle) throws RemoteException, RemoveException {
		handle.getEJBObject().remove();
	}

	public void remove(Object primaryKey) throws RemoveException {
		throw new RemoveException("A session bean has no primary key");
	}

	public EJBMetaData getEJBMetaData() throws RemoteException {
		throw new RemoteException("No EJBMetaData: the server generates no code for it");
	}

	public HomeHandle getHomeHandle() {
		return new HandleImpl(getJNDIName(), null, null);
	}

	public String getJNDIName() {
		return handler.jndiName;
	}

	public Remote getRemoteHome() {
		return remoteHome;
	}

	public Object getLocalHome() {
		return localHome;
	}

	public BeanHandlerBase __melnotec_getBeanHandlerBase() {
		return handler;
	}

	public void __melnotec_invalidateHandler() {
		handler.invalidate();
	}
}
