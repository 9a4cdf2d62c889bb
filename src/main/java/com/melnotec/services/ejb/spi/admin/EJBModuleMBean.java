package com.melnotec.services.ejb.spi.admin;

/** The admin view of an EJB jar of an application. */
public interface EJBModuleMBean {

	String getModuleName();

	String getBeanStatistics();
}
