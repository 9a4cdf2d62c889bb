// STAND-IN for the entity-bean persistence engine (not in this server: entity beans are refused at start).
package com.melnotec.ejb.runtime;

import java.util.Map;

public class CMP20EntityHomeBase {

	private static Map homeInstanceMap;

	public static void setHomeInstanceMap(Map localHomeObjects) {
		homeInstanceMap = localHomeObjects;
	}
}
