package com.melnotec.services.j2ee.spi;

import com.melnotec.util.loader.ProtonURLClassLoader;

/**
 * The class loaders of an application, made from its deploy context.
 */
public class ClassLoaderInfo {

	private ProtonURLClassLoader classLoader;

	public ClassLoaderInfo(ApplicationObject appObject, DeployContext context) {
		// TODO(deploy): build the application's loader from the context's environment
	}

	public ProtonURLClassLoader getClassLoader() {
		return classLoader;
	}

	public ClassLoader getEJBClassLoader() {
		return classLoader;
	}
}
