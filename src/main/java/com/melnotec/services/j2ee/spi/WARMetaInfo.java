package com.melnotec.services.j2ee.spi;

import com.melnotec.util.loader.ProtonURLClassLoader;

import java.io.File;
import java.io.Serializable;

/**
 * A web module of an application: its context root, where its content is, and its class loader.
 */
public class WARMetaInfo implements Serializable {

	private String contextRoot;

	private File webContentSourcePath;

	private transient ProtonURLClassLoader classLoader;

	public WARMetaInfo(String contextRoot, File webContentSourcePath) {
		this.contextRoot = contextRoot;
		this.webContentSourcePath = webContentSourcePath;
	}

	public String getContextRoot() {
		return contextRoot;
	}

	public File getWebContentSourcePath() {
		return webContentSourcePath;
	}

	public ProtonURLClassLoader getClassLoader() {
		return classLoader;
	}

	public void setClassLoader(ProtonURLClassLoader classLoader) {
		this.classLoader = classLoader;
	}
}
