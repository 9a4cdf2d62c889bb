/*
 * Deletes folder trees and copies files, folder trees and streams. The stream copy closes the
 * output stream it is given, so the File copy closes only the input it opened.
 */
package com.melnotec.util.io;

import java.io.*;

/**
 * File helpers.
 */
public class FileUtility {

	public static void deleteRecursively(String path) throws IOException {
		deleteRecursively(new File(path));
	}

	public static void deleteRecursively(File f) throws IOException {
		File[] children = f.listFiles();
		// Children go first because a folder must be empty before File.delete removes it; for a
		// plain file listFiles gives null and the loop is skipped.
		for (int i = 0; children != null && i < children.length; i++)
			deleteRecursively(children[i]);
		if (f.exists() && !f.delete())
			throw new IOException("Cannot delete " + f);
	}

	public static void copy(File src, File dest) throws IOException {
		if (src.isDirectory()) {
			dest.mkdirs();
			String[] names = src.list();
			for (int i = 0; i < names.length; i++)
				copy(new File(src, names[i]), new File(dest, names[i]));
			return;
		}
		dest.getParentFile().mkdirs();
		InputStream in = new FileInputStream(src);
		try {
			copy(in, new FileOutputStream(dest));
		} finally {
			in.close();
		}
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
		} finally {
			out.close();
		}
	}
}
