package com.melnotec.util.rmi;

import com.melnotec.util.loader.ProtonURLClassLoader;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A loader that, given the class-file server's port, also loads the classes that
 * server serves (those of every deployed application), as RMI code bases do.
 */
public class DynamicRMIClassLoader extends ProtonURLClassLoader {

	public DynamicRMIClassLoader(String classPath, ClassLoader parent) {
		super(classPath, parent);
	}

	public DynamicRMIClassLoader(String classPath, int classFileServerPort, ClassLoader parent) {
		super(classPath, classFileServerPort, parent);
		try {
			addURL(new URL("http://127.0.0.1:" + classFileServerPort + "/"));
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e.toString());
		}
	}
}
