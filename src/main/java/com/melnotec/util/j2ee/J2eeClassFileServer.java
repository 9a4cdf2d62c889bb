package com.melnotec.util.j2ee;

import com.melnotec.util.io.ClassFileServer;
import com.melnotec.util.io.JAR;

import java.io.*;

/**
 * The deploy service's class-file server: its search path holds the deployed
 * applications' class paths, whose entries are folders or jars.
 */
public class J2eeClassFileServer extends ClassFileServer {

	protected InputStream open(String entry, String path) throws IOException {
		return new File(entry).isFile() ? JAR.extractEntry(path, entry) : super.open(entry, path);
	}
}
