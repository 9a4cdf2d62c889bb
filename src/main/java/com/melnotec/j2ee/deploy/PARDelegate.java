/*
 * Packs an application's newest version folder into an in-memory zip so it can be shipped to
 * another node, and unpacks such bytes into the local archive folder. The zip's top-level entry is
 * the version folder's own name. extractApp checks that name against the application name and the
 * version marker, then deletes and replaces that folder. moveWeb then copies each web module's
 * content from the newest version folder into the public document root of a virtual host.
 */
package com.melnotec.j2ee.deploy;

import com.melnotec.j2ee.deploy.handler.HandlerUtil;
import com.melnotec.services.framework.ServiceContext;
import com.melnotec.services.j2ee.J2eeDeploymentException;
import com.melnotec.services.j2ee.J2eePrepareException;
import com.melnotec.services.j2ee.spi.ApplicationObject;
import com.melnotec.services.j2ee.spi.WARMetaInfo;
import com.melnotec.services.web.spi.WebService;
import com.melnotec.util.io.FileUtility;
import com.melnotec.util.io.JAR;

import java.io.*;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.*;

/**
 * A prepared archive (PAR): the zip of an application's latest version folder (application.ser,
 * its modules and web content) under &lt;app&gt;_V&lt;n&gt;/, unpacked into a node's archives folder.
 */
public class PARDelegate {

	private String archiveDir;

	private ServiceContext serviceContext;

	private String appName;

	public PARDelegate(String archiveDir, ServiceContext serviceContext, ApplicationObject appObject) {
		this(archiveDir, serviceContext, appObject.getApplicationName());
	}

	public PARDelegate(String archiveDir, ServiceContext serviceContext, String appName) {
		this.archiveDir = archiveDir;
		this.serviceContext = serviceContext;
		this.appName = appName;
	}

	public byte[] makePreparedArchive(String appName, Properties props) throws J2eePrepareException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			File dir = Util.getLatestVersionDir(appName, archiveDir);
			ZipOutputStream zip = new ZipOutputStream(bytes);
			// Entry names start with the version folder's name, so unpacking under the application
			// folder recreates that folder.
			addToZip(zip, dir, dir.getName());
			zip.close();
		} catch (Exception e) {
			throw new J2eePrepareException("Cannot make prepared archive of [" + appName + "]", e);
		}
		return bytes.toByteArray();
	}

	/**
	 * Walks the tree depth first. A folder (list() returns non-null) gets an entry ending in a
	 * slash, followed by its children; a file gets one entry holding all its bytes. An empty
	 * folder still gets its own entry.
	 */
	private void addToZip(ZipOutputStream zip, File f, String name) throws IOException {
		String[] names = f.list();
		zip.putNextEntry(new ZipEntry(names == null ? name : name + "/"));
		if (names == null)
			zip.write(Files.readAllBytes(f.toPath()));
		for (int i = 0; names != null && i < names.length; i++)
			addToZip(zip, new File(f, names[i]), name + "/" + names[i]);
	}

	public void extractApp(byte[] parBytes) throws J2eeDeploymentException {
		File par = null;
		try {
			// The bytes become a .par file in the temp folder, so ZipFile and JAR.extractJar can
			// read them by path; the finally block deletes that file whether or not the steps
			// succeed.
			par = new File(Util.getAppFilePath(serviceContext.getTempDir(), appName + ".par", parBytes));
			ZipFile zip = new ZipFile(par);
			String first;
			try {
				// Only the first entry's name is read. The part before its first slash names the
				// version folder. An empty zip makes nextElement throw, which surfaces as a
				// J2eeDeploymentException.
				first = ((ZipEntry) zip.entries().nextElement()).getName();
			} finally {
				zip.close();
			}
			if (!first.startsWith(appName + MelnotecDeployService.VERSION))
				throw new IOException("no version folder of " + appName);
			File versionDir = new File(archiveDir, appName + File.separator + first.substring(0, first.indexOf('/')));
			// The old copy of that version is removed first, so files missing from the new archive
			// do not linger. Extraction targets the application folder because entry names already
			// begin with the version folder.
			FileUtility.deleteRecursively(versionDir);
			JAR.extractJar(par.getPath(), versionDir.getParent());
		} catch (Exception e) {
			throw new J2eeDeploymentException("Cannot unpack prepared archive of [" + appName + "]: " + e.getMessage(), e);
		} finally {
			if (par != null)
				par.delete();
		}
	}

	public void moveWeb(ApplicationObject appObject, String vhost) throws J2eeDeploymentException {
		String docRoot = ((WebService) serviceContext.getService("WebContainer")).getPublicDocRootForVHost(vhost);
		WARMetaInfo[] wars = appObject.getWARMetaInfo();
		try {
			// Each module's content is taken from the newest version folder, which is looked up
			// again for every module.
			for (int i = 0; i < wars.length; i++)
				HandlerUtil.copyWebContent(appObject, Util.getLatestVersionDir(appName, archiveDir).getPath(), wars[i], docRoot);
		} catch (IOException e) {
			throw new J2eeDeploymentException("Cannot move the web content of [" + appName + "]", e);
		}
	}
}
