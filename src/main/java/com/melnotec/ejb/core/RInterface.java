package com.melnotec.ejb.core;

/** The state of a bean's remote object; locks and transactions are the entity engine's. */
public interface RInterface {

	/**
	 * Session objects answer their JNDI name here and false to the other three.
	 */
	String __melnotec_getJNDIName();

	boolean __melnotec_isLocked();

	boolean __melnotec_hasTransaction();

	boolean __melnotec_isMarkedForUnlock();
}
