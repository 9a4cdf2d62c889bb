package com.melnotec.ejb.util;

import java.util.*;

/** There is no transaction manager: the beans' transaction requests are refused and counted per application. */
public class TransactionUtil {

	private static final Map refused = new HashMap();

	public static synchronized IllegalStateException refuse(String appName) {
		refused.put(appName, Integer.valueOf(getRefusedCount(appName) + 1));
		return new IllegalStateException("The server has no transaction manager");
	}

	public static synchronized int getRefusedCount(String appName) {
		Integer count = (Integer) refused.get(appName);
		return count == null ? 0 : count.intValue();
	}

	public static synchronized void resetUTStats(String appName) {
		refused.remove(appName);
	}
}
