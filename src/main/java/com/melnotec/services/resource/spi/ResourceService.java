package com.melnotec.services.resource.spi;

import com.melnotec.services.framework.Service;
import com.melnotec.services.resource.spi.admin.JMSServerAdapterManagerMBean;

/**
 * The resource service: connector class loading and the JMS server adapters.
 */
public interface ResourceService extends Service {

	ClassLoader getRARClassLoader();

	JMSServerAdapterManagerMBean getJMSServerAdapterManagerMBean();
}
