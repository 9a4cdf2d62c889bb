package com.melnotec.services.framework.kernel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * A kernel booted in-process on a temporary node folder whose config is a copy
 * of node/config (naming and class-file server on free ports).
 */
public class TestServer {

	private File dir;

	private ServerKernelImpl kernel;

	public TestServer() throws Exception {
		this(new Properties());
	}

	/** nodeProperties: node.properties entries to set, e.g. cluster=true. */
	public TestServer(Properties nodeProperties) throws Exception {
		dir = Files.createTempDirectory("melnotec-node").toFile();
		File config = new File(dir, "config");
		config.mkdirs();
		// node/config is resolved against the working directory; anywhere else, listFiles returns
		// null and the loop throws.
		File[] files = new File("node/config").listFiles();
		for (int i = 0; i < files.length; i++)
			Files.copy(files[i].toPath(), new File(config, files[i].getName()).toPath());
		Properties props = new Properties();
		File nodeFile = new File(config, "node.properties");
		FileInputStream in = new FileInputStream(nodeFile);
		props.load(in);
		in.close();
		// Port 0 lets the system choose free ports, so successive servers do not collide.
		props.setProperty("naming.port", "0");
		props.setProperty("classfileserver.port", "0");
		// Applied after the port overrides, so the caller's entries win over them.
		props.putAll(nodeProperties);
		FileOutputStream out = new FileOutputStream(nodeFile);
		props.store(out, null);
		out.close();
		kernel = ServerKernelImpl.boot(dir.getPath());
	}

	/** Runs a console line; returns what it printed. */
	public String run(String line) {
		return kernel.execute(line);
	}

	public ServerKernelImpl kernel() {
		return kernel;
	}

	public File nodeDir() {
		return dir;
	}

	/** Shuts the kernel down and deletes the node folder. */
	public void shutdown() {
		kernel.shutdown();
		delete(dir);
	}

	/**
	 * Deletes depth-first because File.delete fails on a folder that is not empty; listFiles is
	 * null for plain files.
	 */
	private static void delete(File f) {
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		f.delete();
	}
}
