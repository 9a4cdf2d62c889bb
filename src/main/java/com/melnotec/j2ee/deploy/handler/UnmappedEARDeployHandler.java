package com.melnotec.j2ee.deploy.handler;

import com.melnotec.services.framework.ServiceContext;

/**
 * Deploys an EAR without the server descriptor: the descriptor's defaults apply.
 */
public class UnmappedEARDeployHandler extends EARDeployHandler {

	public UnmappedEARDeployHandler(ServiceContext serviceContext) {
		super(serviceContext);
	}

	protected boolean acceptDescriptor(boolean hasServerDescriptor) {
		return !hasServerDescriptor;
	}
}
