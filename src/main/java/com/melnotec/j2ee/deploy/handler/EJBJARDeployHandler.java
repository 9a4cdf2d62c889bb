/*
 * Handles one kind of deployable archive and is the base that the other handlers tune through four
 * hooks: acceptArchive, acceptDescriptor, copyContent and getDeployedAppType. accept decides
 * whether a URL belongs to this handler and keeps the archive in a thread-local. validate and
 * getApplicationObject read that value, so on each thread accept must run first.
 * getApplicationObject takes a folder from HandlerUtil.prepareDir and copies the archive into it.
 * It then builds the application object from the copied EJB modules, the server descriptor and the
 * web modules HandlerUtil reports for that folder.
 */
package com.melnotec.j2ee.deploy.handler;

import com.melnotec.services.framework.ServiceContext;
import com.melnotec.services.j2ee.J2eePrepareException;
import com.melnotec.services.j2ee.spi.ApplicationObject;
import com.melnotec.services.j2ee.spi.DeployHandler;
import com.melnotec.util.io.FileUtility;
import com.melnotec.util.j2ee.DeploymentProgressListener;

import java.io.File;
import java.net.URL;
import java.util.*;

/**
 * Deploys an EJB jar that has the server descriptor (META-INF/melnotec-j2ee-server.xml):
 * the jar is copied into the version folder and is the application's class path.
 */
public class EJBJARDeployHandler implements DeployHandler {

	protected ServiceContext serviceContext;

	/**
	 * Holds the archive that accept last accepted on the current thread, or null after a
	 * rejection.
	 */
	protected ThreadLocal archive = new ThreadLocal();

	public EJBJARDeployHandler(ServiceContext serviceContext) {
		this.serviceContext = serviceContext;
		HandlerUtil.setServiceContext(serviceContext);
	}

	public boolean accept(URL url) throws Exception {
		File f = HandlerUtil.getArchive(url);
		// The server-descriptor lookup runs only when acceptArchive passed, because &&
		// short-circuits.
		boolean accepted = acceptArchive(f) && acceptDescriptor(HandlerUtil.hasEntry(f, HandlerUtil.SERVER_DESCRIPTOR));
		archive.set(accepted ? f : null);
		return accepted;
	}

	protected boolean acceptArchive(File f) throws Exception {
		return f.isFile() && f.getName().toLowerCase().endsWith(".jar") && HandlerUtil.hasEntry(f, HandlerUtil.EJB_DESCRIPTOR);
	}

	protected boolean acceptDescriptor(boolean hasServerDescriptor) {
		return hasServerDescriptor;
	}

	public void validate() throws J2eePrepareException {
		HandlerUtil.validateArchive((File) archive.get());
	}

	public ApplicationObject getApplicationObject(String appDir, String archiveDir, Properties props,
			DeploymentProgressListener listener) throws J2eePrepareException {
		return getApplicationObject(appDir, archiveDir, null, props, listener);
	}

	public ApplicationObject getApplicationObject(String appDir, String archiveDir, ApplicationObject existing,
			Properties props, DeploymentProgressListener listener) throws J2eePrepareException {
		File src = (File) archive.get();
		try {
			File dir = HandlerUtil.prepareDir(appDir, props);
			List modules = copyContent(src, dir);
			if (listener != null)
				listener.addMessage("      " + src.getName() + ": " + modules.size() + " EJB module(s)");
			return HandlerUtil.makeApplicationObject(dir, getDeployedAppType(), modules,
					HandlerUtil.readEntry(src, HandlerUtil.SERVER_DESCRIPTOR), HandlerUtil.getWebModules(dir, props));
		} catch (Exception e) {
			throw new J2eePrepareException("Failed to read the application from " + src, e);
		}
	}

	/**
	 * Default for a plain EJB jar: the jar is copied under its own name and is the only module.
	 */
	protected List copyContent(File src, File dir) throws Exception {
		FileUtility.copy(src, new File(dir, src.getName()));
		List l = new ArrayList();
		l.add(src.getName());
		return l;
	}

	protected int getDeployedAppType() {
		return 2;
	}
}
