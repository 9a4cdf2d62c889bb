package com.melnotec.j2ee.deploy.handler;

import com.melnotec.services.framework.ServiceContext;
import com.melnotec.util.io.FileUtility;
import com.melnotec.util.io.JAR;

import java.io.File;
import java.util.List;

/**
 * Deploys an EAR that has the server descriptor: extracted into the version folder,
 * its EJB modules those its META-INF/application.xml names.
 */
public class EARDeployHandler extends EJBJARDeployHandler {

	public EARDeployHandler(ServiceContext serviceContext) {
		super(serviceContext);
	}

	protected boolean acceptArchive(File f) throws Exception {
		return f.isFile() && f.getName().toLowerCase().endsWith(".ear") && HandlerUtil.hasEntry(f, "META-INF/application.xml");
	}

	protected List copyContent(File src, File dir) throws Exception {
		if (src.isDirectory())
			FileUtility.copy(src, dir);
		else
			JAR.extractJar(src.getPath(), dir.getPath());
		return HandlerUtil.getEjbModules(dir);
	}

	protected int getDeployedAppType() {
		return 1;
	}
}
