/*
 * Serializable record of a prepared application: its name, version, deploy type, parsed deployment
 * module, EJB and web module metadata and where its classes are. The deploy context and class
 * loaders are transient, so a deserialized instance has neither until setDeployContext supplies
 * the context, which also builds the ClassLoaderInfo from it. getClassesLocation relocates the
 * stored path under that context's working folder, so a prepared application still finds its
 * classes after its folder moves.
 */
package com.melnotec.services.j2ee.spi;

import com.melnotec.util.j2ee.xml.DeployModule;
import com.melnotec.util.j2ee.xml.ORMapModule;

import java.io.File;
import java.io.Serializable;

/** A prepared application: written to application.ser in its version folder. */
public class ApplicationObject implements Serializable {

	private String applicationName;

	private int version;

	private int deployedAppType;

	private DeployModule deployModule;

	private EJBJARMetaInfo[] ejbJarMetaInfo;

	private WARMetaInfo[] warMetaInfo;

	private String classesLocation;

	private long deploymentTimeStamp;

	/**
	 * Transient, so an instance read back from disk has no context until setDeployContext is
	 * called again.
	 */
	private transient DeployContext deployContext;

	private transient ClassLoaderInfo classLoaderInfo;

	public ApplicationObject(String applicationName, int version, int deployedAppType, DeployModule deployModule,
			EJBJARMetaInfo[] ejbJarMetaInfo, WARMetaInfo[] warMetaInfo, String classesLocation) {
		this.applicationName = applicationName;
		this.version = version;
		this.deployedAppType = deployedAppType;
		this.deployModule = deployModule;
		this.ejbJarMetaInfo = ejbJarMetaInfo;
		this.warMetaInfo = warMetaInfo;
		this.classesLocation = classesLocation;
	}

	public String getApplicationName() {
		return applicationName;
	}

	/**
	 * Returns 1 whatever deployedAppType holds.
	 */
	public int getApplicationType() {
		return 1;
	}

	public int getVersion() {
		return version;
	}

	public int getDeployedAppType() {
		return deployedAppType;
	}

	public DeployModule getDeployModule() {
		return deployModule;
	}

	public EJBJARMetaInfo[] getEJBJARMetaInfo() {
		return ejbJarMetaInfo;
	}

	public WARMetaInfo[] getWARMetaInfo() {
		return warMetaInfo;
	}

	public String getClassesLocation() {
		String workingDir = deployContext == null ? null : deployContext.getAppWorkingDir();
		String versionDir = File.separator + applicationName + "_V" + version;
		// Relocation applies only when a stored location and a working folder both exist and the
		// location contains the separator, the application name, "_V" and the version; otherwise
		// the stored path is returned as is.
		int i = classesLocation == null || workingDir == null ? -1 : classesLocation.indexOf(versionDir);
		if (i < 0)
			return classesLocation;
		// Everything up to the end of that version folder is swapped for the working folder: with
		// "/old/shop_V3/classes", application shop, version 3 and working folder "/srv/shop_V3", i
		// is 4 and the result is "/srv/shop_V3/classes".
		return classesLocation.replace(classesLocation.substring(0, i + versionDir.length()), workingDir);
	}

	public boolean isCodeGenerated() {
		return false;
	}

	public ORMapModule getORMapModule() {
		return null;
	}

	public void setDeploymentTimeStamp(long deploymentTimeStamp) {
		this.deploymentTimeStamp = deploymentTimeStamp;
	}

	public DeployContext getDeployContext() {
		return deployContext;
	}

	public void setDeployContext(DeployContext deployContext) {
		// The context must be stored first, because the ClassLoaderInfo built next reads
		// getClassesLocation, which depends on it; each call builds a fresh ClassLoaderInfo.
		this.deployContext = deployContext;
		this.classLoaderInfo = new ClassLoaderInfo(this, deployContext);
	}

	public ClassLoaderInfo getClassLoaderInfo() {
		return classLoaderInfo;
	}

	public String toString() {
		return applicationName + " (version " + version + ")";
	}
}
