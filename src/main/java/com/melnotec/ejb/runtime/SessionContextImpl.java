/*
 * Gives a bean instance its context: the home and object proxies come from the bean handler and
 * the EJBObjectBase passed in, and the caller is always a principal named guest in no role. The
 * environment is empty, and every transaction call is refused through TransactionUtil, which
 * counts the refusal under the application name. Only the application name is serialized; the
 * handler and object are transient and stay null in a deserialized copy.
 */
package com.melnotec.ejb.runtime;

import com.melnotec.ejb.util.TransactionUtil;
import com.sun.security.auth.UserPrincipal;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.security.*;
import java.util.Properties;

import javax.ejb.*;
import javax.transaction.UserTransaction;
import javax.xml.rpc.handler.MessageContext;

/** The SessionContext of a bean instance (also the MessageDrivenContext of an MDB instance); serializable with the stored state of a stateful bean (the stream that reads the state back puts the new instance's context in its place). */
public class SessionContextImpl implements SessionContext, MessageDrivenContext, Serializable {

	private transient BeanHandlerBase handler;
	private transient EJBObjectBase object;
	private String appName;

	SessionContextImpl(BeanHandlerBase handler, EJBObjectBase object) {
		// Takes the application name from the handler's bean details, so transaction refusals
		// still count under it after the context is serialized.
		this(handler.details.getApplicationName());
		this.handler = handler;
		this.object = object;
	}

	public SessionContextImpl(String appName) {
		this.appName = appName;
	}

	/**
	 * Asks the bean's object for its local or remote proxy and rethrows a RemoteException as an
	 * EJBException, since the context's methods declare no checked exceptions.
	 */
	private Object proxy(boolean local) {
		try {
			return object.getProxy(local);
		} catch (RemoteException e) {
			throw new EJBException(e);
		}
	}

	public EJBObject getEJBObject() {
		return (EJBObject) proxy(false);
	}

	public EJBLocalObject getEJBLocalObject() {
		return (EJBLocalObject) proxy(true);
	}

	public EJBHome getEJBHome() {
		// Null when the bean has no remote home interface, because HomeBase then builds no remote
		// proxy.
		return (EJBHome) handler.home.getRemoteHome();
	}

	public EJBLocalHome getEJBLocalHome() {
		return (EJBLocalHome) handler.home.getLocalHome();
	}

	public TimerService getTimerService() {
		return handler.getTimerService();
	}

	public Principal getCallerPrincipal() {
		return new UserPrincipal("guest");
	}

	public boolean isCallerInRole(String role) {
		return false;
	}

	public Identity getCallerIdentity() {
		throw new IllegalStateException("Deprecated: use getCallerPrincipal");
	}

	public boolean isCallerInRole(Identity role) {
		throw new IllegalStateException("Deprecated: use isCallerInRole(String)");
	}

	public Properties getEnvironment() {
		return new Properties();
	}

	public UserTransaction getUserTransaction() {
		throw TransactionUtil.refuse(appName);
	}

	public void setRollbackOnly() {
		throw TransactionUtil.refuse(appName);
	}

	public boolean getRollbackOnly() {
		throw TransactionUtil.refuse(appName);
	}

	public MessageContext getMessageContext() {
		throw new IllegalStateException("The server has no web service endpoints");
	}
}
