package com.melnotec.services.j2ee.spi;

import com.melnotec.j2ee.deploy.handler.HandlerUtil;
import com.melnotec.util.io.ClassFileServer;
import com.melnotec.util.loader.ProtonURLClassLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * The class loaders of an application, made from its deploy context: its class path
 * (the classes location: its jars / classes folders under its version folder) is added
 * to the group class loader when the environment has one ("application-group-classloader"),
 * else it gets a loader of its own under "application-parent-classloader"; the
 * "class-file-server" of the environment then serves its classes.
 */
public class ClassLoaderInfo {

	private ProtonURLClassLoader classLoader;

	public ClassLoaderInfo(ApplicationObject appObject, DeployContext context) {
		Map env = context == null || context.getEnvironment() == null ? new HashMap() : context.getEnvironment();
		String classPath = appObject.getClassesLocation() == null ? "" : appObject.getClassesLocation();
		classLoader = (ProtonURLClassLoader) env.get("application-group-classloader");
		if (classLoader != null) {
			classLoader.addClassPath(classPath);
		} else {
			ClassLoader parent = (ClassLoader) env.get("application-parent-classloader");
			classLoader = new ProtonURLClassLoader(classPath, parent != null ? parent : getClass().getClassLoader());
		}
		ClassFileServer server = (ClassFileServer) env.get("class-file-server");
		if (server != null)
			server.addToSearchPath(classPath);
		HandlerUtil.setWebClassLoaders(appObject, context == null ? null : context.getAppWorkingDir(), classLoader);
	}

	public ProtonURLClassLoader getClassLoader() {
		return classLoader;
	}

	public ClassLoader getEJBClassLoader() {
		return classLoader;
	}
}
