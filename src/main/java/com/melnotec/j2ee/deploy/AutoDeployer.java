/*
 * Watches the auto-deploy folder under the node directory. Start records each file's stamp of
 * modification time and length, marks files named after an already deployed application as
 * deployed, runs one check, and registers itself with FileChangeNotifier. Each later run deploys a
 * file whose stamp matches the one seen at the previous check and differs from the stamp it was
 * last deployed with.
 */
package com.melnotec.j2ee.deploy;

import com.melnotec.services.framework.ServiceContext;
import com.melnotec.services.j2ee.spi.FileChangeNotifier;
import com.melnotec.util.messages.PLogger;

import java.io.File;
import java.util.*;

/**
 * At start-up, deploys each archive of the auto-deploy folder (node/AutoDeploy) not deployed yet; while the
 * server runs, deploys an archive put there or redeploys one whose file changes (once its size
 * and time stay the same for one check).
 */
public class AutoDeployer implements Runnable {

	private static PLogger logger = PLogger.getLogger(AutoDeployer.class.getName());

	private Properties props;

	private File dir;

	private AdminDeployService adminDeployService;

	private Map seen = new HashMap();

	private Map deployed = new HashMap();

	public AutoDeployer(ServiceContext serviceContext, Properties props) {
		this.props = props;
		dir = new File(serviceContext.getKernel().getNodeDir(), props.getProperty("dir", MelnotecDeployService.AUTO_DEPLOY_DIR));
	}

	public void setDeployServiceMBean(AdminDeployService adminDeployService) {
		this.adminDeployService = adminDeployService;
	}

	public void start(Collection appObjects) {
		MelnotecDeployService deployService = adminDeployService.getDeployService();
		if ("false".equalsIgnoreCase(props.getProperty("enabled")))
			return;
		dir.mkdirs();
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			// Seeding seen lets the first run deploy new files at once instead of waiting for one
			// more check.
			seen.put(files[i], stamp(files[i]));
			if (deployService.getApplicationObject(files[i].getName()) != null)
				deployed.put(files[i], stamp(files[i]));
		}
		run();
		FileChangeNotifier.addWatcher(this);
	}

	private static String stamp(File f) {
		return f.lastModified() + ":" + f.length();
	}

	public void run() {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String stamp = stamp(files[i]);
			// A new file has no previous stamp, so it waits one check; a copy that is still
			// growing changes its stamp and keeps waiting.
			if (stamp.equals(seen.put(files[i], stamp)) && !stamp.equals(deployed.get(files[i]))) {
				// Recorded before deploying, so a failed deploy is not retried until the file
				// changes again.
				deployed.put(files[i], stamp);
				try {
					logger.logEvent("Auto-deploying " + files[i]);
					adminDeployService.deploy(files[i].getPath());
				} catch (Exception e) {
					logger.logMessage("DEPLOY0301", files[i].getName(), e);
				}
			}
		}
	}
}
