package com.melnotec.j2ee.deploy.cluster;

import com.melnotec.services.framework.ServerKernel;

import java.io.File;

/**
 * A folder of the node that the cluster keeps alike on every node: an application's
 * folder (kind "EJB") or a web module's public content (kind "WEB").
 */
public class DirArchive {

	private File dir;

	private String kind;

	private ServerKernel kernel;

	public DirArchive(String dir, String kind, ServerKernel kernel) {
		this.dir = new File(dir);
		this.kind = kind;
		this.kernel = kernel;
	}

	public String toString() {
		String node = new File(kernel.getNodeDir()).getAbsolutePath() + File.separator;
		String path = dir.getAbsolutePath();
		return kind + " " + (path.startsWith(node) ? path.substring(node.length()) : path);
	}
}
