// STAND-IN: the EJB code generator is not part of this server; it generates nothing, applications run through proxies.
package com.melnotec.ejb.gen;

import com.melnotec.services.ejb.PrepareException;
import com.melnotec.services.framework.ServiceContext;
import com.melnotec.services.j2ee.spi.ApplicationObject;
import com.melnotec.util.j2ee.DeploymentProgressListener;

import java.util.Properties;

public class CodeGenerationModule {

	public void generateCode(ApplicationObject appObj, DeploymentProgressListener listener, Properties props,
		ServiceContext context) throws PrepareException {
	}

	public void generateCode(ApplicationObject appObj, ApplicationObject oldAppObj, DeploymentProgressListener listener,
		Properties props, ServiceContext context) throws PrepareException {
	}
}
