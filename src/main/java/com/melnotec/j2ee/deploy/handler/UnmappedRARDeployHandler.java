package com.melnotec.j2ee.deploy.handler;

import com.melnotec.services.framework.ServiceContext;

/**
 * Deploys a connector archive without the server descriptor.
 */
public class UnmappedRARDeployHandler extends RARDeployHandler {

	public UnmappedRARDeployHandler(ServiceContext serviceContext) {
		super(serviceContext);
	}

	protected boolean acceptDescriptor(boolean hasServerDescriptor) {
		return !hasServerDescriptor;
	}
}
