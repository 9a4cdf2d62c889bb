/*
 * Service that reports the EJB persistence type and the session store settings of the cluster.
 */
package com.melnotec.services.cluster.spi;

import com.melnotec.services.cluster.SessionPersistenceDataObject;
import com.melnotec.services.framework.Service;

/**
 * The cluster service.
 */
public interface ClusterService extends Service {

	String getEjbPersistenceType();

	SessionPersistenceDataObject getSessionPersistenceDataForEJBCluster();
}
