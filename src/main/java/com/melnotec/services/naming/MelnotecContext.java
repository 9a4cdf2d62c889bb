/*
 * Each operation prepends the context's prefix and passes the result to
 * NamingServiceImpl.getRunning(), except that looking up the ENV name yields a new context whose
 * prefix is ENV plus '/'. Listing, renaming, subcontexts, name parsing and name composition throw
 * OperationNotSupportedException.
 */
package com.melnotec.services.naming;

import java.util.Hashtable;

import javax.naming.*;

/**
 * A JNDI context over the running naming service's flat name space (names
 * with '/' are plain keys); "java:comp/env" gives the calling bean's references.
 */
public class MelnotecContext implements Context {

	/**
	 * A private copy of the caller's environment; addToEnvironment and removeFromEnvironment
	 * change only this copy.
	 */
	private Hashtable env;

	/**
	 * Empty for contexts from the initial factory, ENV plus '/' for the env context.
	 */
	private String prefix;

	MelnotecContext(Hashtable env, String prefix) {
		this.env = env == null ? new Hashtable() : (Hashtable) env.clone();
		this.prefix = prefix;
	}

	public Object lookup(String name) throws NamingException {
		String full = prefix + name;
		// The bare ENV name and ENV with a trailing slash both open the env context, which keeps
		// this environment; in it lookup("jdbc/db") asks the naming service for ENV + "/jdbc/db".
		if (full.equals(NamingServiceImpl.ENV) || full.equals(NamingServiceImpl.ENV + "/"))
			return new MelnotecContext(env, NamingServiceImpl.ENV + "/");
		return NamingServiceImpl.getRunning().lookup(full);
	}

	/**
	 * Name overloads go through toString, so a composite name is used as one flat key.
	 */
	public Object lookup(Name name) throws NamingException {
		return lookup(name.toString());
	}

	public void bind(String name, Object obj) throws NamingException {
		// bind refuses a name already bound, then delegates to rebind, which skips that check.
		if (NamingServiceImpl.getRunning().isBound(prefix + name))
			throw new NameAlreadyBoundException(prefix + name);
		rebind(name, obj);
	}

	public void bind(Name name, Object obj) throws NamingException {
		bind(name.toString(), obj);
	}

	public void rebind(String name, Object obj) throws NamingException {
		NamingServiceImpl.getRunning().bind(prefix + name, obj);
	}

	public void rebind(Name name, Object obj) throws NamingException {
		rebind(name.toString(), obj);
	}

	public void unbind(String name) throws NamingException {
		NamingServiceImpl.getRunning().unbind(prefix + name);
	}

	public void unbind(Name name) throws NamingException {
		unbind(name.toString());
	}

	/**
	 * Returns rather than throws, so each unsupported method reads as throw unsupported().
	 */
	private NamingException unsupported() {
		return new OperationNotSupportedException("Not supported by the Melnotec naming context");
	}

	public void rename(String oldName, String newName) throws NamingException {
		throw unsupported();
	}

	public void rename(Name oldName, Name newName) throws NamingException {
		throw unsupported();
	}

	public NamingEnumeration list(String name) throws NamingException {
		throw unsupported();
	}

	public NamingEnumeration list(Name name) throws NamingException {
		throw unsupported();
	}

	public NamingEnumeration listBindings(String name) throws NamingException {
		throw unsupported();
	}

	public NamingEnumeration listBindings(Name name) throws NamingException {
		throw unsupported();
	}

	public void destroySubcontext(String name) throws NamingException {
		throw unsupported();
	}

	public void destroySubcontext(Name name) throws NamingException {
		throw unsupported();
	}

	public Context createSubcontext(String name) throws NamingException {
		throw unsupported();
	}

	public Context createSubcontext(Name name) throws NamingException {
		throw unsupported();
	}

	/**
	 * No link resolution: a link name is looked up like any other.
	 */
	public Object lookupLink(String name) throws NamingException {
		return lookup(name);
	}

	public Object lookupLink(Name name) throws NamingException {
		return lookup(name);
	}

	public NameParser getNameParser(String name) throws NamingException {
		throw unsupported();
	}

	public NameParser getNameParser(Name name) throws NamingException {
		throw unsupported();
	}

	public String composeName(String name, String prefix) throws NamingException {
		throw unsupported();
	}

	public Name composeName(Name name, Name prefix) throws NamingException {
		throw unsupported();
	}

	public Object addToEnvironment(String propName, Object propVal) {
		return env.put(propName, propVal);
	}

	public Object removeFromEnvironment(String propName) {
		return env.remove(propName);
	}

	public Hashtable getEnvironment() {
		// A copy, so callers cannot alter this context's environment through it.
		return (Hashtable) env.clone();
	}

	public void close() {
	}

	public String getNameInNamespace() {
		// The prefix, which is empty for an initial context.
		return prefix;
	}
}
