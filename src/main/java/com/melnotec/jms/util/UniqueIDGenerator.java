/*
 * Builds a session ID by joining client ID and number, e.g. ("c1", 2) gives "c1-S2".
 */
package com.melnotec.jms.util;

public class UniqueIDGenerator {

	public static String getSessionID(String clientID, int sessionNo) {
		return clientID + "-S" + sessionNo;
	}
}
