/*
 * Helpers the deploy handlers share for reading archives, laying out an application's version
 * folder and turning it into an ApplicationObject. readEntry reads entries the same way from zip
 * files and exploded folders. EJB module paths come from META-INF/application.xml, and
 * makeApplicationObject parses each module's ejb-jar.xml and joins the module paths into a class
 * path. Web modules are unpacked under the version folder's web folder; copyWebContent publishes
 * them under a document root, and setWebClassLoaders builds their class loaders. setServiceContext
 * must run before getDocRootForApp.
 */
package com.melnotec.j2ee.deploy.handler;

import com.melnotec.j2ee.deploy.MelnotecDeployService;
import com.melnotec.j2ee.deploy.Util;
import com.melnotec.services.framework.ServiceContext;
import com.melnotec.services.j2ee.J2eePrepareException;
import com.melnotec.services.j2ee.spi.*;
import com.melnotec.services.web.spi.WebService;
import com.melnotec.util.io.FileUtility;
import com.melnotec.util.io.JAR;
import com.melnotec.util.j2ee.xml.DefaultDeployModule;
import com.melnotec.util.j2ee.xml.Ejb20Module;
import com.melnotec.util.loader.ProtonURLClassLoader;
import com.melnotec.util.xml.XMLUtil;

import java.io.*;
import java.net.URL;
import java.util.*;
import java.util.zip.ZipFile;

import org.w3c.dom.Element;

/**
 * The steps the deploy handlers share: reading an archive (a jar/ear/war file or an
 * exploded folder), filling the version folder, making the ApplicationObject.
 */
public class HandlerUtil {

	public static final String SERVER_DESCRIPTOR = "META-INF/melnotec-j2ee-server.xml";

	public static final String EJB_DESCRIPTOR = "META-INF/ejb-jar.xml";

	private static ServiceContext serviceContext;

	public static void setServiceContext(ServiceContext context) {
		serviceContext = context;
	}

	/**
	 * Any runtime failure, such as a missing web container, yields null instead of an exception.
	 */
	public static String getDocRootForApp(String vhost) {
		try {
			return ((WebService) serviceContext.getService("WebContainer")).getPublicDocRootForVHost(vhost);
		} catch (RuntimeException e) {
			return null;
		}
	}

	public static boolean isDefaultContext(String contextRoot) {
		return "/".equals(contextRoot) || "".equals(contextRoot);
	}

	public static File createDirectory(String path) throws IOException {
		File f = new File(path);
		// An existing folder is accepted as it is; mkdirs also creates any missing parents.
		if (!f.isDirectory() && !f.mkdirs())
			throw new IOException("Cannot create " + path);
		return f;
	}

	public static File getArchive(URL url) {
		return new File(url.getPath());
	}

	public static boolean hasEntry(File archive, String entry) throws IOException {
		return readEntry(archive, entry) != null;
	}

	public static String readEntry(File archive, String entry) throws IOException {
		InputStream in;
		// A folder is read as an exploded archive, where the entry is a file below it; a missing
		// file gives null.
		if (archive.isDirectory())
			in = new File(archive, entry).isFile() ? new FileInputStream(new File(archive, entry)) : null;
		else
			in = JAR.extractEntry(entry, archive.getPath());
		if (in == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			FileUtility.copy(in, out);
		} finally {
			in.close();
		}
		// The content is decoded as UTF-8, whatever encoding the XML declares.
		return out.toString("UTF-8");
	}

	public static void validateArchive(File archive) throws J2eePrepareException {
		if (archive == null || !archive.exists())
			throw new J2eePrepareException("Archive " + archive + " does not exist");
		try {
			// A folder passes once it exists; a file must open as a zip.
			if (archive.isFile())
				new ZipFile(archive).close();
		} catch (IOException e) {
			throw new J2eePrepareException("Archive " + archive + " is not a valid archive", e);
		}
	}

	public static File prepareDir(String appDir, Properties props) throws IOException {
		File dir = new File(appDir);
		// A forced deploy always targets version 1. For appDir .../shop/shop<marker>3, the version
		// 3 folder is deleted, which succeeds only if it is empty. Version 1 is then wiped and
		// recreated.
		if (Util.isForced(props)) {
			String appName = dir.getParentFile().getName();
			File first = new File(dir.getParentFile(), appName + MelnotecDeployService.VERSION + 1);
			if (!first.equals(dir))
				dir.delete();
			FileUtility.deleteRecursively(first);
			dir = first;
			Util.forcedDirectory(dir);
		}
		return createDirectory(dir.getPath());
	}

	public static List getEjbModules(File earDir) throws Exception {
		String xml = readEntry(earDir, "META-INF/application.xml");
		List l = new ArrayList();
		if (xml == null)
			throw new Exception("No META-INF/application.xml in " + earDir.getName());
		for (Iterator it = XMLUtil.getChildren(XMLUtil.parse(xml).getDocumentElement(), "module").iterator(); it.hasNext();) {
			String ejb = XMLUtil.getChildText((Element) it.next(), "ejb");
			if (ejb != null)
				l.add(ejb);
		}
		return l;
	}

	public static ApplicationObject makeApplicationObject(File dir, int deployedAppType, List ejbModulePaths,
			String serverXml, WARMetaInfo[] wars) throws Exception {
		String appName = dir.getParentFile().getName();
		// The version is the text after the application name and version marker, e.g. folder
		// shop<marker>4 inside folder shop gives 4. Anything non-numeric there throws
		// NumberFormatException.
		int version = Integer.parseInt(dir.getName().substring(appName.length() + MelnotecDeployService.VERSION.length()));
		List modules = new ArrayList();
		EJBJARMetaInfo[] jars = new EJBJARMetaInfo[ejbModulePaths.size()];
		StringBuffer classPath = new StringBuffer();
		for (int i = 0; i < jars.length; i++) {
			String path = (String) ejbModulePaths.get(i);
			File module = new File(dir, path);
			// A module path that does not exist, or that lacks META-INF/ejb-jar.xml, fails the
			// whole application.
			String xml = module.exists() ? readEntry(module, EJB_DESCRIPTOR) : null;
			if (xml == null)
				throw new Exception("No " + EJB_DESCRIPTOR + " in module " + path);
			Ejb20Module ejbModule = new Ejb20Module(path, xml);
			modules.add(ejbModule);
			jars[i] = new EJBJARMetaInfo(path, ejbModule);
			// Module paths are joined with the platform separator in list order, e.g.
			// /v/a.jar:/v/b.jar on Unix.
			classPath.append(i > 0 ? File.pathSeparator : "").append(module.getAbsolutePath());
		}
		return new ApplicationObject(appName, version, deployedAppType, new DefaultDeployModule(serverXml, modules),
				jars, wars, classPath.toString());
	}

	public static final String WEB_DIR = "web";

	public static WARMetaInfo[] getWebModules(File dir, Properties props) throws Exception {
		List l = new ArrayList();
		File webDir = new File(dir, WEB_DIR);
		String xml = readEntry(dir, "META-INF/application.xml");
		// With an application.xml, each module that has a web element is copied or unpacked into
		// web/<war file name>. Without one, every entry already under web becomes a module, and
		// all of them share the context property.
		if (xml != null) {
			for (Iterator it = XMLUtil.getChildren(XMLUtil.parse(xml).getDocumentElement(), "module").iterator(); it.hasNext();) {
				List webs = XMLUtil.getChildren((Element) it.next(), "web");
				if (webs.isEmpty())
					continue;
				Element web = (Element) webs.get(0);
				// The web-uri is resolved against the version folder.
				File war = new File(dir, XMLUtil.getChildText(web, "web-uri"));
				File content = new File(webDir, war.getName());
				if (war.isDirectory())
					FileUtility.copy(war, content);
				else
					JAR.extractJar(war.getPath(), content.getPath());
				l.add(newWebModule(XMLUtil.getChildText(web, "context-root"), content));
			}
		} else {
			String[] names = webDir.list();
			for (int i = 0; names != null && i < names.length; i++)
				l.add(newWebModule(props.getProperty("context"), new File(webDir, names[i])));
		}
		// Returns null rather than an empty array when no web module is found.
		return l.isEmpty() ? null : (WARMetaInfo[]) l.toArray(new WARMetaInfo[0]);
	}

	public static WARMetaInfo newWebModule(String contextRoot, File content) {
		// Without a context root, the content folder's name is used with a trailing .war removed
		// in any case, e.g. Shop.WAR gives Shop.
		return new WARMetaInfo(contextRoot != null ? contextRoot : content.getName().replaceFirst("(?i)\\.war$", ""), content);
	}

	private static File getWebContentDir(ApplicationObject app, String versionDir, WARMetaInfo war) {
		File f = war.getWebContentSourcePath();
		// Type 7 applications, and calls without a version folder, use the module's recorded
		// source path. All others look in the version folder's web folder under the same last
		// name.
		return versionDir == null || app.getDeployedAppType() == 7 ? f : new File(versionDir, WEB_DIR + File.separator + f.getName());
	}

	public static void copyWebContent(ApplicationObject app, String versionDir, WARMetaInfo war, String docRoot) throws IOException {
		// Content lands in docRoot/contextRoot.
		FileUtility.copy(getWebContentDir(app, versionDir, war), new File(docRoot, war.getContextRoot()));
	}

	public static void setWebClassLoaders(ApplicationObject app, String versionDir, ClassLoader appLoader) {
		WARMetaInfo[] wars = app.getWARMetaInfo();
		for (int i = 0; wars != null && i < wars.length; i++) {
			File web = getWebContentDir(app, versionDir, wars[i]);
			// The class path is WEB-INF/classes followed by each file in WEB-INF/lib, in listFiles
			// order, with appLoader as the parent.
			StringBuffer classPath = new StringBuffer(new File(web, "WEB-INF/classes").getPath());
			File[] jars = new File(web, "WEB-INF/lib").listFiles();
			for (int j = 0; jars != null && j < jars.length; j++)
				classPath.append(File.pathSeparator).append(jars[j].getPath());
			wars[i].setClassLoader(new ProtonURLClassLoader(classPath.toString(), appLoader));
		}
	}
}
