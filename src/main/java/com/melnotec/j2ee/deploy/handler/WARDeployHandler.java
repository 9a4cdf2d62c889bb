package com.melnotec.j2ee.deploy.handler;

import com.melnotec.services.framework.ServiceContext;
import com.melnotec.util.io.JAR;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Deploys a web archive (.war) that has the server descriptor: extracted into web/&lt;war&gt; of the
 * version folder; its context root is the "context" property, else the war's name.
 */
public class WARDeployHandler extends EJBJARDeployHandler {

	public WARDeployHandler(ServiceContext serviceContext) {
		super(serviceContext);
	}

	protected boolean acceptArchive(File f) {
		return f.isFile() && f.getName().toLowerCase().endsWith(".war");
	}

	protected List copyContent(File src, File dir) throws Exception {
		JAR.extractJar(src.getPath(), new File(dir, HandlerUtil.WEB_DIR + File.separator + src.getName()).getPath());
		return new ArrayList();
	}

	protected int getDeployedAppType() {
		return 3;
	}
}
