package com.melnotec.ejb.core;

import java.rmi.Remote;

import javax.ejb.EJBHome;

/** A bean's home as the container keeps it; its clients reach the exported home object. */
public abstract class EJBHomeBase implements EJBHome {

	/**
	 * The name the home is bound under in JNDI.
	 */
	public abstract String getJNDIName();

	public abstract Remote getRemoteHome();
}
