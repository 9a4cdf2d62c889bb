package com.melnotec.ejb.util;

import java.util.*;

/** The bean handler behind the proxies of each bound bean, by the bean's JNDI name. */
public class ProxyContextHolderMap {

	private static final Map handlers = new HashMap();

	public static synchronized void put(String jndiName, Object beanHandler) {
		handlers.put(jndiName, beanHandler);
	}

	public static synchronized Object get(String jndiName) {
		return handlers.get(jndiName);
	}

	public static synchronized void removeJNDIName(String jndiName) {
		handlers.remove(jndiName);
	}

	public static synchronized void clear() {
		handlers.clear();
	}
}
