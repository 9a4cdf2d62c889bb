package com.melnotec.ejb.core;

import com.melnotec.ejb.runtime.BeanHandlerBase;

import java.io.PrintWriter;

/** The runtime of an EJB 1.1 stateless session bean (the same runtime as EJB 2.0's). */
public class BeanHandlerImplBase extends BeanHandlerBase implements BeanHandler {

	public void printStatus(PrintWriter pw) {
		pw.print(toString());
	}
}
