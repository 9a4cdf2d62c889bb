package com.melnotec.j2ee.deploy.handler;

import com.melnotec.services.framework.ServiceContext;

/**
 * Deploys a web archive without the server descriptor: the descriptor's defaults apply.
 */
public class UnmappedWARDeployHandler extends WARDeployHandler {

	public UnmappedWARDeployHandler(ServiceContext serviceContext) {
		super(serviceContext);
	}

	protected boolean acceptDescriptor(boolean hasServerDescriptor) {
		return !hasServerDescriptor;
	}
}
