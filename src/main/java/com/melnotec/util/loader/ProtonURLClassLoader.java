package com.melnotec.util.loader;

import java.io.File;
import java.net.*;
import java.util.StringTokenizer;

/**
 * The class loader of an application: a URLClassLoader over a class path
 * (entries separated by File.pathSeparator) to which more can be added.
 */
public class ProtonURLClassLoader extends URLClassLoader {

	private int classFileServerPort = -1;

	public ProtonURLClassLoader(String classPath, ClassLoader parent) {
		super(new URL[0], parent);
		addClassPath(classPath);
	}

	public ProtonURLClassLoader(String classPath, int classFileServerPort, ClassLoader parent) {
		this(classPath, parent);
		this.classFileServerPort = classFileServerPort;
	}

	public int getClassFileServerPort() {
		return classFileServerPort;
	}

	public void addClassPath(String classPath) {
		StringTokenizer st = new StringTokenizer(classPath, File.pathSeparator);
		while (st.hasMoreTokens()) {
			try {
				addURL(new File(st.nextToken()).toURI().toURL());
			} catch (MalformedURLException e) {
				throw new IllegalArgumentException(e.toString());
			}
		}
	}
}
