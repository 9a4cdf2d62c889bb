package com.melnotec.j2ee.deploy.handler;

import com.melnotec.services.framework.ServiceContext;

/**
 * Deploys an EJB jar without the server descriptor: the descriptor's defaults apply
 * (JNDI name = ejb-name, local JNDI name local/&lt;ejb-name&gt;; see DefaultDeployModule).
 */
public class UnmappedEJBJARDeployHandler extends EJBJARDeployHandler {

	public UnmappedEJBJARDeployHandler(ServiceContext serviceContext) {
		super(serviceContext);
	}

	protected boolean acceptDescriptor(boolean hasServerDescriptor) {
		return !hasServerDescriptor;
	}
}
