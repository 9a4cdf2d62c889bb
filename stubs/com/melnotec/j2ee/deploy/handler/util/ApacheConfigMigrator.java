// STAND-IN for the web container's Apache configuration migrator (the web container is not rebuilt):
// it reports the directives of node/config/httpd.conf that name the application's path (/<app>).
package com.melnotec.j2ee.deploy.handler.util;

import com.melnotec.services.framework.ServiceContext;
import com.melnotec.util.messages.PLogger;

import java.io.*;

public class ApacheConfigMigrator {

	private static PLogger logger = PLogger.getLogger(ApacheConfigMigrator.class.getName());

	private File configFile;

	private String appName;

	public ApacheConfigMigrator(ServiceContext serviceContext, String appName) {
		this.configFile = new File(serviceContext.getKernel().getConfigDir(), "httpd.conf");
		this.appName = appName;
	}

	public void parseConfig() throws UnsupportedConfigException {
		int found = 0;
		try {
			BufferedReader in = new BufferedReader(new FileReader(configFile));
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				line = line.trim();
				if (!line.startsWith("#") && (line + " ").matches(".*/\\Q" + appName + "\\E[/\\s>\"].*")) {
					logger.logMessage("DEPLOY0800", appName, line);
					found++;
				}
			}
			in.close();
		} catch (IOException e) {
			throw new UnsupportedConfigException("Cannot read " + configFile + ": " + e);
		}
		if (found == 0)
			throw new UnsupportedConfigException("No Apache directive for application " + appName + " in " + configFile);
	}
}
