package com.melnotec.ejb.core;

import java.io.PrintWriter;

/** The runtime of an EJB 1.1 bean as the pool manager keeps it. */
public interface BeanHandler {

	/**
	 * Writes this bean's status to the given writer.
	 */
	void printStatus(PrintWriter pw);
}
