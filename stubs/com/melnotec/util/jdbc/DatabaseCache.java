// STAND-IN for the entity-bean engine's database meta-data cache (not in this server): nothing to refresh.
package com.melnotec.util.jdbc;

public class DatabaseCache {

	private static final DatabaseCache cache = new DatabaseCache();

	public static DatabaseCache getDatabaseCache() {
		return cache;
	}

	public void refresh() {
	}
}
