package com.melnotec.j2ee.deploy;

import java.util.List;

/** The deploy admin MBean of a clustered node. */
public interface ClusteredAdminDeployServiceMBean extends AdminDeployServiceMBean {

	List getDeployedAppDirs();
}
