/*
 * Six counters of a bean, held for display only.
 */
package com.melnotec.services.ejb.data;

import java.io.Serializable;

/** The statistics of a bean. */
public class EJBStatsData implements Serializable {

	/**
	 * Fixed order: waiting, pk waiting, instantiated, timed out, destroyed, exceptions; toString
	 * reads by these indexes.
	 */
	private int[] stats;

	public EJBStatsData(int waitingThreads, int pkWaitingThreads, int instantiated, int timedOut, int destroyed,
		int exceptions) {
		stats = new int[] { waitingThreads, pkWaitingThreads, instantiated, timedOut, destroyed, exceptions };
	}

	public String toString() {
		return "waiting threads = " + stats[0] + ", pk waiting threads = " + stats[1] + ", instantiated = " + stats[2]
			+ ", timed out = " + stats[3] + ", destroyed = " + stats[4] + ", exceptions = " + stats[5];
	}
}
