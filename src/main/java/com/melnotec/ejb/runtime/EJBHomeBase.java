package com.melnotec.ejb.runtime;

/** Implemented by every home proxy (remote and local) of a bean. */
public interface EJBHomeBase {

	String getJNDIName();
}
