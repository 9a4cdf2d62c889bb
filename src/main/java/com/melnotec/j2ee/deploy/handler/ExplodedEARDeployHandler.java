package com.melnotec.j2ee.deploy.handler;

import com.melnotec.services.framework.ServiceContext;

import java.io.File;

/**
 * Deploys an exploded EAR (a folder with META-INF/application.xml), with or without the
 * server descriptor: the folder is copied into the version folder.
 */
public class ExplodedEARDeployHandler extends EARDeployHandler {

	public ExplodedEARDeployHandler(ServiceContext serviceContext) {
		super(serviceContext);
	}

	protected boolean acceptArchive(File f) {
		return new File(f, "META-INF/application.xml").isFile();
	}

	protected boolean acceptDescriptor(boolean hasServerDescriptor) {
		return true;
	}
}
