package com.melnotec.util.io;

import java.io.*;

/**
 * A stream to a file in a temporary folder: the given one, else the server's temp folder.
 */
public class TempOutputStream extends FileOutputStream {

	private static String tempDir = System.getProperty("java.io.tmpdir");

	public static void setTempDir(String dir) {
		tempDir = dir;
	}

	public TempOutputStream(String dir, String fileName) throws IOException {
		super(makeFile(dir == null ? tempDir : dir, fileName));
	}

	private static File makeFile(String dir, String fileName) {
		new File(dir).mkdirs();
		return new File(dir, fileName);
	}
}
