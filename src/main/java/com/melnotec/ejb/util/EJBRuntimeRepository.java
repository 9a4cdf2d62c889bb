package com.melnotec.ejb.util;

import java.util.*;

/** The EJB runtime's shared objects by name (the "TimerService"). */
public class EJBRuntimeRepository {

	private static final Map objects = new HashMap();

	public static synchronized void put(String name, Object object) {
		objects.put(name, object);
	}

	public static synchronized Object get(String name) {
		return objects.get(name);
	}

	public static synchronized void clear() {
		objects.clear();
	}
}
