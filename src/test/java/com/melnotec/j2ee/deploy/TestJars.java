package com.melnotec.j2ee.deploy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds test archives: a jar of test classes (their .class files from the test class path,
 * inner classes included) plus entries given as text, and an EAR of jars.
 */
public class TestJars {

	/**
	 * The DOCTYPE public id tells the EJB version; the EAR test expects version 2 from this header
	 * and 1 from EJB11.
	 */
	public static final String EJB20 = "<?xml version=\"1.0\"?>\n<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD "
			+ "Enterprise JavaBeans 2.0//EN\" \"http://java.sun.com/dtd/ejb-jar_2_0.dtd\">\n";

	public static final String EJB11 = "<?xml version=\"1.0\"?>\n<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD "
			+ "Enterprise JavaBeans 1.1//EN\" \"http://java.sun.com/j2ee/dtds/ejb-jar_1_1.dtd\">\n";

	/** an ejb-jar.xml: header (EJB20 or EJB11) and the enterprise-beans' content */
	public static String ejbJarXml(String header, String beans) {
		return header + "<ejb-jar><enterprise-beans>" + beans + "</enterprise-beans></ejb-jar>";
	}

	/** a stateless session bean's element */
	public static String stateless(String ejbName, Class home, Class remote, Class ejbClass) {
		return "<session><ejb-name>" + ejbName + "</ejb-name><home>" + home.getName() + "</home><remote>"
				+ remote.getName() + "</remote><ejb-class>" + ejbClass.getName()
				+ "</ejb-class><session-type>Stateless</session-type><transaction-type>Container</transaction-type></session>";
	}

	/** writes a jar holding the classes and the entries (name, text, name, text, ...) */
	public static File jar(File file, Class[] classes, String[] entries) throws Exception {
		// entries is a flat list of name/text pairs, so an odd length fails at entries[i + 1].
		// Classes are read from the folder holding their .class file, so they must sit on the
		// class path as plain files; File(URI) accepts only file: URIs.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		try {
			for (int i = 0; i < classes.length; i++) {
				String path = classes[i].getName().replace('.', '/');
				File dir = new File(classes[i].getResource("/" + path + ".class").toURI()).getParentFile();
				String[] names = dir.list();
				String simple = path.substring(path.lastIndexOf('/') + 1);
				for (int j = 0; j < names.length; j++) {
					// Takes the class itself and its inner classes (Simple$...), each stored under
					// its package path.
					if (names[j].equals(simple + ".class") || names[j].startsWith(simple + "$"))
						put(out, path.substring(0, path.lastIndexOf('/') + 1) + names[j], new FileInputStream(new File(dir, names[j])));
				}
			}
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes("UTF-8"));
			}
		} finally {
			out.close();
		}
		return file;
	}

	/** writes an EAR of the jars (EJB modules named in its META-INF/application.xml) plus the entries */
	public static File ear(File file, File[] jars, String[] entries) throws Exception {
		// Each jar is named in application.xml by its file name, which is also its entry name in
		// the EAR.
		StringBuffer xml = new StringBuffer("<?xml version=\"1.0\"?>\n<application><display-name>")
				.append(file.getName()).append("</display-name>");
		for (int i = 0; i < jars.length; i++)
			xml.append("<module><ejb>").append(jars[i].getName()).append("</ejb></module>");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		try {
			for (int i = 0; i < jars.length; i++)
				put(out, jars[i].getName(), new FileInputStream(jars[i]));
			// The extra entries are written after application.xml, so passing
			// META-INF/application.xml again would make ZipOutputStream throw on the duplicate
			// entry name.
			out.putNextEntry(new ZipEntry("META-INF/application.xml"));
			out.write(xml.append("</application>").toString().getBytes("UTF-8"));
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes("UTF-8"));
			}
		} finally {
			out.close();
		}
		return file;
	}

	/**
	 * Copies the stream into a new entry and closes the input even if the copy fails. The entry
	 * itself is closed by the next putNextEntry or by close.
	 */
	private static void put(ZipOutputStream out, String name, InputStream in) throws Exception {
		out.putNextEntry(new ZipEntry(name));
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
		} finally {
			in.close();
		}
	}
}
