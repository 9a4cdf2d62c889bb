/*
 * Pool sizes and counts of a bean, held for display only.
 */
package com.melnotec.services.ejb.data;

import java.io.Serializable;

/** The pool of a bean as the console shows it. */
public class BeanPoolStatus implements Serializable {

	private int max, min, lowActivityInterval, created, free, ready;

	public BeanPoolStatus(int max, int min, int lowActivityInterval, int created, int free, int ready) {
		this.max = max;
		this.min = min;
		this.lowActivityInterval = lowActivityInterval;
		this.created = created;
		this.free = free;
		this.ready = ready;
	}

	public int getMaxPoolSize() {
		return max;
	}

	/**
	 * A negative low activity interval is left out, e.g. (10, 2, -1, 5, 3, 2) prints without that
	 * part, while 30 adds ", low activity interval = 30".
	 */
	public String toString() {
		return "Max pool size = " + max + ", min pool size = " + min + (lowActivityInterval < 0 ? ""
			: ", low activity interval = " + lowActivityInterval) + ", created = " + created + ", free = " + free
			+ ", ready = " + ready;
	}
}
