/*
 * Creates each hook class named by the application configuration through the kernel's extension
 * class loader, in the configured order. It later calls all of them, either after the auto-started
 * applications start or before the applications shut down.
 */
package com.melnotec.j2ee.deploy;

import com.melnotec.j2ee.deploy.config.ApplicationConfiguration;
import com.melnotec.services.framework.ServiceContext;
import com.melnotec.services.j2ee.spi.StartupHook;
import com.melnotec.util.messages.PLogger;

import java.util.*;

/**
 * Calls the server's startup hooks named in deploy-config.xml, loaded from the server's class path.
 */
public class StartupHookDelegate {

	private static PLogger logger = PLogger.getLogger(StartupHookDelegate.class.getName());

	private List hooks = new ArrayList();

	public StartupHookDelegate(ServiceContext serviceContext, ApplicationConfiguration applicationConfig) {
		ClassLoader loader = serviceContext.getKernel().getExtensionClassLoader();
		for (Iterator it = applicationConfig.getStartupHookClassNames().iterator(); it.hasNext();) {
			String className = (String) it.next();
			try {
				// A hook that fails to load or instantiate is logged and left out, and the rest
				// still load.
				hooks.add((StartupHook) Class.forName(className, true, loader).newInstance());
			} catch (Throwable th) {
				logger.logMessage("DEPLOY00010", "Error in initializing startup hook:" + className, th);
			}
		}
	}

	public void delegatePostAutoStartAppsStart() {
		call(true);
	}

	public void delegatePreAppsShutdown() {
		call(false);
	}

	private void call(boolean postStart) {
		for (Iterator it = hooks.iterator(); it.hasNext();) {
			StartupHook hook = (StartupHook) it.next();
			try {
				if (postStart)
					hook.postAutoStartAppsStart();
				else
					hook.preAppsShutdown();
			} catch (Throwable th) {
				// A throwing hook is logged, and the remaining hooks still run.
				logger.logMessage("DEPLOY00011", hook.getClass().getName() + " : " + th, th);
			}
		}
	}
}
