/*
 * Groups the deploy service's static file and property helpers. Versions of an application live in
 * archiveDir/appName/appName+VERSION+n, and a version counts only once its folder holds
 * APPLICATION_OBJECT_SER; getLatestVersion, deleteVersion and deleteVersionsIfRequired all rest on
 * that test. A thread-local folder set with forcedDirectory is spared by removeApplication on the
 * same thread and cleared by the deletion helpers. Boolean properties override configuration
 * defaults, and use-version is accepted only at start.
 */
package com.melnotec.j2ee.deploy;

import com.melnotec.j2ee.deploy.config.ApplicationConfiguration;
import com.melnotec.services.j2ee.J2eePrepareException;
import com.melnotec.services.j2ee.J2eeStartException;
import com.melnotec.services.j2ee.spi.ApplicationObject;
import com.melnotec.util.io.FileUtility;
import com.melnotec.util.io.TempOutputStream;
import com.melnotec.util.messages.MessageDetails;
import com.melnotec.util.messages.PLogger;
import com.sun.xml.tree.XmlDocument;

import java.io.*;
import java.util.Properties;

/**
 * The deploy service's static steps: version folders archives/app/app_V<n>, clean-ups, and the
 * rules of the properties (force, use-version, validatearchive, validateappstart, retaingenfiles).
 */
public class Util {

	private static PLogger logger = PLogger.getLogger(Util.class.getName());

	/**
	 * Per thread, so a folder spared for one deployment does not affect another thread's removal.
	 */
	private static ThreadLocal forcedDir = new ThreadLocal();

	public static void forcedDirectory(File dir) {
		forcedDir.set(dir);
	}

	public static void initializeMessages(String libDir) {
		File f = new File(libDir, "deploy-messages.xml");
		if (!f.exists())
			f = new File(new File(libDir).getParentFile(), "config" + File.separator + "deploy-messages.xml");
		try {
			InputStream in = new FileInputStream(f);
			try {
				MessageDetails.setup(XmlDocument.createXmlDocument(in, false));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			logger.debug("Deploy messages not loaded from " + f, e);
		}
	}

	public static String getAppFilePath(String tempDir, String appName, byte[] appData) throws Exception {
		OutputStream out = new TempOutputStream(tempDir, appName);
		try {
			out.write(appData);
		} finally {
			out.close();
		}
		return new File(tempDir, appName).getPath();
	}

	public static String applyCompilerProperties(ApplicationConfiguration config) {
		File javac = new File(System.getProperty("java.home"), "bin" + File.separator + "javac");
		// Returns a message when neither javac nor javac.exe is under java.home/bin; otherwise
		// switches the compiler mode property to outprocess and returns null.
		if (!javac.exists() && !new File(javac.getPath() + ".exe").exists())
			return "No javac in " + javac.getParent();
		System.setProperty("com.melnotec.util.compiler.mode", "outprocess");
		return null;
	}

	public static void applyDeployProperties(Properties props, ApplicationConfiguration config, boolean existing)
			throws J2eePrepareException {
		if (props.getProperty("use-version") != null)
			throw new J2eePrepareException("use-version applies to start and undeploy, not to deploy or prepare");
	}

	public static void applyStartProperties(Properties props, ApplicationConfiguration config) throws J2eeStartException {
		String version = props.getProperty("use-version");
		// Accepts only positive whole numbers, leading zeros allowed: 007 passes, while 0, -1 and
		// 1.0 are rejected.
		if (version != null && !version.matches("0*[1-9][0-9]*"))
			throw new J2eeStartException("Invalid version to use: " + version);
	}

	public static boolean isForced(Properties props) {
		return "true".equalsIgnoreCase(props.getProperty("force"));
	}

	private static boolean isSet(Properties props, String name, boolean defaultValue) {
		String value = props == null ? null : props.getProperty(name);
		// An absent property keeps the configured default; a present one is true only for true in
		// any letter case, so yes gives false.
		return value == null ? defaultValue : "true".equalsIgnoreCase(value);
	}

	public static boolean enableArchiveValidationOnDeploy(Properties props, ApplicationConfiguration config) {
		return isSet(props, "validatearchive", config.getValidationConfiguration().isEnabled("validate-archive"));
	}

	public static boolean enableAppStartValidation(Properties props, ApplicationConfiguration config) {
		return isSet(props, "validateappstart", config.getValidationConfiguration().isEnabled("validate-appstart"));
	}

	public static boolean enableDTDValidationOnStart(Properties props, ApplicationConfiguration config) {
		return isSet(props, "dtd-validation", config.getValidationConfiguration().isEnabled("dtd-validation"));
	}

	public static boolean retainGeneratedFiles(Properties props, ApplicationConfiguration config) {
		return isSet(props, "retaingenfiles", config.retainGenJavaFiles());
	}

	public static int getVersionToUse(String appName, Properties props, ApplicationConfiguration config) {
		String version = props.getProperty("use-version");
		// parseInt relies on applyStartProperties having validated the value; a non-numeric value
		// throws NumberFormatException.
		return version == null ? config.getLatestVersion(appName) : Integer.parseInt(version);
	}

	public static FileFilter getAppFilter() {
		return new FileFilter() {
			public boolean accept(File f) {
				String[] names = f.list();
				for (int i = 0; names != null && i < names.length; i++) {
					// Accepts a folder holding an entry whose name starts with the folder's own
					// name plus VERSION, that is, an application folder with a version inside.
					if (names[i].startsWith(f.getName() + MelnotecDeployService.VERSION))
						return true;
				}
				return false;
			}
		};
	}

	public static File getDirForVersion(String appName, String archiveDir, int version) {
		File f = new File(archiveDir, appName + File.separator + appName + MelnotecDeployService.VERSION + version);
		return f.isDirectory() ? f : null;
	}

	public static int getLatestVersion(String appName, String archiveDir) {
		String[] names = new File(archiveDir, appName).list();
		String prefix = appName + MelnotecDeployService.VERSION;
		int latest = 0;
		for (int i = 0; names != null && i < names.length; i++) {
			// Names not starting with the prefix get an empty suffix, which fails the digit match.
			// With prefix P, folders P1 and P2 holding the serialized object and P3 without it
			// give 2; no such folder gives 0.
			String suffix = names[i].startsWith(prefix) ? names[i].substring(prefix.length()) : "";
			if (suffix.matches("[0-9]+") && new File(archiveDir, appName + File.separator + names[i]
					+ File.separator + MelnotecDeployService.APPLICATION_OBJECT_SER).exists())
				latest = Math.max(latest, Integer.parseInt(suffix));
		}
		return latest;
	}

	public static File getLatestVersionDir(String appName, String archiveDir) {
		int latest = getLatestVersion(appName, archiveDir);
		return latest == 0 ? null : getDirForVersion(appName, archiveDir, latest);
	}

	static File getVersionDir(ApplicationObject appObject) {
		String classes = appObject.getClassesLocation();
		String name = appObject.getApplicationName() + MelnotecDeployService.VERSION + appObject.getVersion();
		// The first entry of the classes path is walked up to the folder named for this version;
		// the result is null when the path is empty or no ancestor has that name.
		File f = classes == null || classes.length() == 0 ? null : new File(classes.split(File.pathSeparator)[0]);
		while (f != null && !f.getName().equals(name))
			f = f.getParentFile();
		return f;
	}

	private static void delete(File f) {
		try {
			// Null-safe; a failed deletion is logged, never thrown.
			if (f != null)
				FileUtility.deleteRecursively(f);
		} catch (Exception e) {
			logger.logMessage("DEPLOY9999", "Failed to delete " + f, e);
		}
	}

	private static void deleteVersion(String appName, String archiveDir, int version) {
		delete(getDirForVersion(appName, archiveDir, version));
		// The whole application folder is deleted once no complete version remains.
		if (getLatestVersion(appName, archiveDir) == 0)
			delete(new File(archiveDir, appName));
		forcedDir.set(null);
	}

	public static void cleanUpFailedDeployment(ApplicationObject appObject, String archiveDir) {
		if (appObject != null)
			deleteVersion(appObject.getApplicationName(), archiveDir, appObject.getVersion());
	}

	public static void cleanUpFailedDeployment(String appName, String archiveDir, ApplicationObject existing,
			Properties props) {
		// Deletes the version the failed deploy would have made: 1 when nothing existed or force
		// was set, else the existing version plus one, so an unforced deploy over existing version
		// 3 removes folder 4.
		deleteVersion(appName, archiveDir, existing == null || isForced(props) ? 1 : existing.getVersion() + 1);
	}

	public static void cleanUpVersionDir(ApplicationObject appObject) {
		delete(getVersionDir(appObject));
	}

	public static void cleanupGenCode(ApplicationObject appObject) {
		File dir = getVersionDir(appObject);
		if (dir != null)
			delete(new File(dir, "gen"));
	}

	public static void deleteVersionsIfRequired(ApplicationObject appObject, Properties props, String archiveDir) {
		String appName = appObject.getApplicationName();
		File[] dirs = new File(archiveDir, appName).listFiles();
		for (int i = 0; dirs != null && i < dirs.length; i++) {
			// A version folder without the serialized application object is incomplete and is
			// removed.
			if (dirs[i].getName().startsWith(appName + MelnotecDeployService.VERSION)
					&& !new File(dirs[i], MelnotecDeployService.APPLICATION_OBJECT_SER).exists())
				delete(dirs[i]);
		}
		forcedDir.set(null);
	}

	public static void removeApplication(String appName, String appDir) {
		File spared = (File) forcedDir.get();
		forcedDir.set(null);
		File[] files = new File(appDir).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			// Every entry except the spared folder is deleted, and the application folder itself
			// is kept only when the spared folder sits directly inside it.
			if (!files[i].equals(spared))
				delete(files[i]);
		}
		if (spared == null || !spared.getParentFile().equals(new File(appDir)))
			delete(new File(appDir));
	}
}
