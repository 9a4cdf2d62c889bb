package com.melnotec.ejb.admin;

import javax.management.ObjectName;

/** An admin MBean of the EJB service, knowing the name it is registered under. */
public abstract class EjbMBeanAdapter {

	private ObjectName objectName;

	/**
	 * Replaces any name set before.
	 */
	public void setObjectName(ObjectName objectName) {
		this.objectName = objectName;
	}
}
