/*
 * Bridges the deploy service to JMX. It registers an Application MBean per application, sends
 * numbered notifications, prints deployment progress to standard output, and keeps a "started"
 * marker file in each application's archive folder. init registers the known applications and
 * restarts those that have a marker but are not running. A marker is written when an MBean is
 * registered for a started application. It is removed when the MBean is unregistered, or when an
 * application stops before stopApps has set the stopping flag, so markers left at shutdown survive
 * until the next init.
 */
package com.melnotec.j2ee.deploy;

import com.melnotec.j2ee.deploy.admin.*;
import com.melnotec.services.framework.ServerKernel;
import com.melnotec.services.framework.exception.ConfigException;
import com.melnotec.services.j2ee.J2eeDeploymentException;
import com.melnotec.services.j2ee.spi.ApplicationObject;
import com.melnotec.services.j2ee.spi.DeployedAppInfo;
import com.melnotec.util.j2ee.DeploymentProgressListener;
import com.melnotec.util.messages.PLogger;

import java.io.File;
import java.util.Properties;

import javax.management.Notification;
import javax.management.ObjectName;

/**
 * The deploy service's admin MBean: its JMX notifications, an MBean per application, the
 * deployment progress printed, and a "started" file in the archives folder of each started
 * application, so that init() starts it again after a restart.
 */
public class AdminDeployService extends J2eeAdminAdapter implements AdminDeployServiceMBean,
		DeploymentProgressListener {

	private static PLogger logger = PLogger.getLogger(AdminDeployService.class.getName());

	private MelnotecDeployService deployService;

	/**
	 * Notification sequence number, incremented under the instance lock in delegateNotification,
	 * so the first notification carries 1.
	 */
	private long sequence;

	/**
	 * Set by stopApps and not cleared anywhere here; while it is set, appStopped leaves marker
	 * files in place.
	 */
	private boolean stopping;

	public AdminDeployService(MelnotecDeployService deployService) {
		this.deployService = deployService;
	}

	public MelnotecDeployService getDeployService() {
		return deployService;
	}

	public void setKernel(ServerKernel kernel) {
		logger.debug("Deploy admin of node " + kernel.getNodeDir());
	}

	public void init() {
		ApplicationObject[] apps = deployService.getAllApplicationObjects();
		for (int i = 0; i < apps.length; i++) {
			try {
				registerApplicationMBean(apps[i].getApplicationName(), false);
			} catch (AdminException e) {
				logger.logMessage("DEPLOY9999", e.getMessage());
			}
			String appName = apps[i].getApplicationName();
			// Only applications marked as started that the deploy service does not already run are
			// restarted. A failure is logged, and the loop goes on to the next application.
			if (wasStarted(appName) && !deployService.isStartedApp(appName)) {
				try {
					deployService.startApplication(appName, new Properties(), this);
				} catch (Exception e) {
					logger.logMessage("DEPLOY0303", appName, e);
				}
			}
		}
	}

	public void makeArchiveAnalyser(ApplicationObject appObject, Properties props) {
		// A null module array counts as zero, giving a line such as "   <app>: 2 EJB module(s), 0
		// web module(s)".
		addMessage("   " + appObject + ": " + (appObject.getEJBJARMetaInfo() == null ? 0 : appObject.getEJBJARMetaInfo().length)
				+ " EJB module(s), " + (appObject.getWARMetaInfo() == null ? 0 : appObject.getWARMetaInfo().length) + " web module(s)");
	}

	public synchronized void delegateNotification(String appName, String message) {
		// The source is the MBean's ObjectName once setObjectName has run, else this object; the
		// application name travels as the notification's user data.
		Notification n = new Notification("melnotec.deploy", objectName == null ? (Object) this : objectName, ++sequence,
				message.trim());
		n.setUserData(appName);
		sendNotification(n);
	}

	public void appDeployed(String appName) {
		try {
			registerApplicationMBean(appName, deployService.isStartedApp(appName));
		} catch (AdminException e) {
			logger.logMessage("DEPLOY9999", e.getMessage());
		}
	}

	public void appStarted(String appName) {
		appDeployed(appName);
	}

	public void appStopped(String appName) {
		if (!stopping)
			getStartedFile(appName).delete();
	}

	public void stopApps() {
		// The flag is set before any application is stopped, so appStopped keeps the markers from
		// then on.
		stopping = true;
		DeployedAppInfo[] apps = deployService.getAllApplications();
		for (int i = 0; i < apps.length; i++) {
			if (apps[i].getState() == 1)
				deployService.stopApplication(apps[i].getName());
		}
	}

	public boolean wasStarted(String appName) {
		return getStartedFile(appName).exists();
	}

	private File getStartedFile(String appName) {
		// The marker sits at <archiveDir>/<appName>/started, e.g. archives/shop/started for
		// archive folder archives and application shop.
		return new File(deployService.getArchiveDir() + File.separator + appName, "started");
	}

	private ObjectName getApplicationObjectName(String appName) throws Exception {
		// ObjectName.quote keeps names containing commas, colons or equals signs valid, e.g. a,b
		// becomes name="a,b". objectName must be set first.
		return new ObjectName(objectName.getDomain() + ":type=Application,name=" + ObjectName.quote(appName));
	}

	public void registerApplicationMBean(String appName, boolean started) throws AdminException {
		try {
			// The existing marker is read before unregisterApplicationMBean deletes it, so
			// re-registering an application that had a marker keeps the marker even when started
			// is false.
			started |= wasStarted(appName);
			unregisterApplicationMBean(appName);
			// The marker is written only when the application's archive folder exists;
			// createNewFile leaves an existing file as it is.
			if (started && getStartedFile(appName).getParentFile().isDirectory())
				getStartedFile(appName).createNewFile();
			mbeanServer.registerMBean(new ApplicationAdmin(deployService, appName), getApplicationObjectName(appName));
		} catch (Exception e) {
			throw new AdminException("Could not register the MBean of application " + appName + ": " + e);
		}
	}

	public void unregisterApplicationMBean(String appName) {
		getStartedFile(appName).delete();
		try {
			if (mbeanServer.isRegistered(getApplicationObjectName(appName)))
				mbeanServer.unregisterMBean(getApplicationObjectName(appName));
		} catch (Exception e) {
			logger.debug("Could not unregister the MBean of application " + appName, e);
		}
	}

	public void addMessage(String message) {
		System.out.println(message);
	}

	public void setModuleProgressPercentage(int percentage) {
		System.out.println("      " + percentage + "%");
	}

	public boolean enableProxiesForEJB() {
		return deployService.enableProxiesForEJB();
	}

	public boolean getRetainFilesOnDeployFailure() {
		return deployService.getRetainFilesOnDeployFailure();
	}

	public void setRetainFilesOnDeployFailure(boolean value) throws ConfigException {
		deployService.setRetainFilesOnDeployFailure(value);
	}

	public boolean getRetainGeneratedFiles() {
		return deployService.getRetainGeneratedFiles();
	}

	public void setRetainGeneratedFiles(boolean value) throws ConfigException {
		deployService.setRetainGeneratedFiles(value);
	}

	public Properties getValidationProperties() {
		return deployService.getValidationProperties();
	}

	public void setValidationProperties(Properties props) throws ConfigException {
		deployService.setValidationProperties(props);
	}

	public void deploy(String archivePath) throws J2eeDeploymentException {
		try {
			// File.toURL resolves a relative path against the working directory before building
			// the file URL.
			deployService.deployApplication(new File(archivePath).toURL(), new Properties(), this);
		} catch (java.net.MalformedURLException e) {
			throw new J2eeDeploymentException("Bad archive path " + archivePath, e);
		}
	}
}
