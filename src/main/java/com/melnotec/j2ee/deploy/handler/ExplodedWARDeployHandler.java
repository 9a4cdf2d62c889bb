/*
 * Deploys a web folder where it lies instead of copying it. accept takes a folder that has a
 * WEB-INF directory and no META-INF/application.xml, with or without the server descriptor.
 * getApplicationObject builds the application object straight from that folder; appDir is not
 * used.
 */
package com.melnotec.j2ee.deploy.handler;

import com.melnotec.j2ee.deploy.MelnotecDeployService;
import com.melnotec.services.framework.ServiceContext;
import com.melnotec.services.j2ee.J2eePrepareException;
import com.melnotec.services.j2ee.spi.ApplicationObject;
import com.melnotec.services.j2ee.spi.WARMetaInfo;
import com.melnotec.util.j2ee.DeploymentProgressListener;
import com.melnotec.util.j2ee.xml.DefaultDeployModule;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Serves a web folder (with WEB-INF) in place (type 7: nothing copied, no application.ser); a virtual
 * host's doc root deployed at context "/" is the application &lt;vhost&gt;_defaultApp.
 */
public class ExplodedWARDeployHandler extends WARDeployHandler {

	public ExplodedWARDeployHandler(ServiceContext serviceContext) {
		super(serviceContext);
	}

	protected boolean acceptArchive(File f) {
		return new File(f, "WEB-INF").isDirectory() && !new File(f, "META-INF/application.xml").exists();
	}

	protected boolean acceptDescriptor(boolean hasServerDescriptor) {
		return true;
	}

	public ApplicationObject getApplicationObject(String appDir, String archiveDir, ApplicationObject existing,
			Properties props, DeploymentProgressListener listener) throws J2eePrepareException {
		File src = (File) archive.get();
		try {
			// The canonical path gives the same application name however the folder was reached,
			// for example through a relative path or a symbolic link.
			src = src.getCanonicalFile();
			String appName = ((MelnotecDeployService) serviceContext.getService("DeployService"))
					.getApplicationName(src.getPath(), props);
			WARMetaInfo[] wars = { HandlerUtil.newWebModule(props.getProperty("context"), src) };
			// The version is one more than the existing application's, or 1 on a first deploy; the
			// module list is empty, since no EJB modules are read.
			return new ApplicationObject(appName, existing == null ? 1 : existing.getVersion() + 1, 7,
					new DefaultDeployModule(HandlerUtil.readEntry(src, HandlerUtil.SERVER_DESCRIPTOR), new ArrayList()),
					null, wars, "");
		} catch (Exception e) {
			throw new J2eePrepareException("Failed to read the web folder " + src, e);
		}
	}
}
