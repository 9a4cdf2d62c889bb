package com.melnotec.util.cluster;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The persisted sessions of a node: key to serialized state, key to timeout.
 */
public class SessionArchive implements Serializable {

	private Map states = new HashMap();

	private Map timeOuts = new HashMap();

	public void put(String key, byte[] state, long timeOut) {
		states.put(key, state);
		timeOuts.put(key, new Long(timeOut));
	}

	public Map getStates() {
		return states;
	}

	public long getTimeOut(String key) {
		return ((Long) timeOuts.get(key)).longValue();
	}

	public void remove(String key) {
		states.remove(key);
		timeOuts.remove(key);
	}
}
