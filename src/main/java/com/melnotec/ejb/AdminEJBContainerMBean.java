package com.melnotec.ejb;

import com.melnotec.services.ejb.spi.admin.EJBModuleMBean;

/** The EJB service's admin interface. */
public interface AdminEJBContainerMBean {

	int getPersistedSessionCount();

	EJBModuleMBean[] getModules(String appName);
}
