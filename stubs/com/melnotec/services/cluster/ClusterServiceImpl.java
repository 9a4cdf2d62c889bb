// STAND-IN for the cluster service (the "ClusterService"): a single-node cluster that reports the EJB
// session persistence type and data from the node settings (ClusterService.<key> in node.properties).
package com.melnotec.services.cluster;

import com.melnotec.services.cluster.spi.ClusterService;
import com.melnotec.services.framework.ServiceContext;
import com.melnotec.services.framework.ServiceData;

import java.io.File;
import java.util.Properties;

import javax.management.ObjectName;

public class ClusterServiceImpl implements ClusterService {

	private Properties props;

	private ServiceContext context;

	public String getName() {
		return "ClusterService";
	}

	public void initialize(ServiceData serviceData) {
		props = serviceData.getServiceProperties();
	}

	public void setContext(ServiceContext serviceContext) {
		context = serviceContext;
	}

	public boolean refreshProperties(Properties p) {
		return false;
	}

	public void start() {
	}

	public void stop() {
	}

	public boolean destroy() {
		return true;
	}

	public ObjectName getServiceRootObjectName() {
		return null;
	}

	public String getEjbPersistenceType() {
		return props.getProperty("ejbPersistenceType", "memory");
	}

	public SessionPersistenceDataObject getSessionPersistenceDataForEJBCluster() {
		String url = "jdbc:h2:file:" + new File(context.getKernel().getNodeDir(), "cluster/sessions").getAbsolutePath();
		return new SessionPersistenceDataObject(props.getProperty("driver", "org.h2.Driver"), props.getProperty("url", url),
				props.getProperty("user", "sa"), props.getProperty("password", ""));
	}
}
