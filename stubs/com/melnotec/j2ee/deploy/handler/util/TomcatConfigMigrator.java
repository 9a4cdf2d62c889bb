// STAND-IN for the web container's Tomcat configuration migrator (the web container is not rebuilt):
// it reports the Context entries of node/config/server.xml whose path or docBase names the application.
package com.melnotec.j2ee.deploy.handler.util;

import com.melnotec.services.framework.ServiceContext;
import com.melnotec.util.messages.PLogger;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TomcatConfigMigrator {

	private static PLogger logger = PLogger.getLogger(TomcatConfigMigrator.class.getName());

	private File configFile;

	private String appName;

	public TomcatConfigMigrator(ServiceContext serviceContext, String appName) {
		this.configFile = new File(serviceContext.getKernel().getConfigDir(), "server.xml");
		this.appName = appName;
	}

	public void migrateConfig() throws UnsupportedConfigException {
		NodeList contexts;
		try {
			contexts = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configFile).getElementsByTagName("Context");
		} catch (Exception e) {
			throw new UnsupportedConfigException("Cannot read " + configFile + ": " + e);
		}
		int found = 0;
		for (int i = 0; i < contexts.getLength(); i++) {
			Element context = (Element) contexts.item(i);
			String path = context.getAttribute("path"), docBase = context.getAttribute("docBase");
			if (path.equals("/" + appName) || new File(docBase).getName().equals(appName)) {
				logger.logMessage("DEPLOY0700", appName, "Context path=" + path + " docBase=" + docBase);
				found++;
			}
		}
		if (found == 0)
			throw new UnsupportedConfigException("No Tomcat Context for application " + appName + " in " + configFile);
	}
}
