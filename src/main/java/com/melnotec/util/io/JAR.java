/*
 * Reads one entry of a zip or jar into memory, or unpacks a whole archive into a folder. Both
 * methods open a ZipFile and close it in finally, so the entry bytes are copied out before the
 * archive closes.
 */
package com.melnotec.util.io;

import java.io.*;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads and extracts jar (zip) archives.
 */
public class JAR {

	public static InputStream extractEntry(String entryName, String jarPath) throws IOException {
		ZipFile zip = new ZipFile(jarPath);
		try {
			ZipEntry entry = zip.getEntry(entryName);
			if (entry == null)
				return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			FileUtility.copy(zip.getInputStream(entry), out);
			return new ByteArrayInputStream(out.toByteArray());
		} finally {
			zip.close();
		}
	}

	public static void extractJar(String jarPath, String dir) throws IOException {
		ZipFile zip = new ZipFile(jarPath);
		try {
			String root = new File(dir).getCanonicalPath() + File.separator;
			for (Enumeration e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) e.nextElement();
				File f = new File(dir, entry.getName());
				// Canonical paths resolve .. parts, so an entry such as ../x lands outside root
				// and stops the extraction. The trailing separator keeps a sibling folder such as
				// dir2 from passing as dir.
				if (!f.getCanonicalPath().startsWith(root))
					throw new IOException("Entry outside the archive's folder: " + entry.getName());
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				}
				f.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				try {
					FileUtility.copy(in, new FileOutputStream(f));
				} finally {
					in.close();
				}
			}
		} finally {
			zip.close();
		}
	}
}
