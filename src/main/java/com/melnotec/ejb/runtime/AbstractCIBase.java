package com.melnotec.ejb.runtime;

/** The base of generated client interceptors (the code generator is not part of this server). */
public abstract class AbstractCIBase implements CIBase {

	public abstract String __melnotec_getJNDIName();
}
