package com.melnotec.ejb.core;

/** The state of an entity bean's remote object (entity beans are the persistence engine's). */
public interface RInterface {

	String __melnotec_getJNDIName();

	boolean __melnotec_isLocked();

	boolean __melnotec_hasTransaction();

	boolean __melnotec_isMarkedForUnlock();
}
