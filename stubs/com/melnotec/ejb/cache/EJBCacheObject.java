// STAND-IN for the entity-bean cache (entity beans are not in this server): keeps the rules file's name only.
package com.melnotec.ejb.cache;

public class EJBCacheObject {

	private static String cacheFile;

	public static void setCacheFile(String fileName) {
		cacheFile = fileName;
	}
}
