/*
 * Immutable holder of a consumer ID and the anyStatStarted flag, both fixed at construction and
 * returned unchanged.
 */
package com.melnotec.jms.core.data;

public class ConsumerStatInfo {

	private String consumerID;
	private boolean anyStatStarted;

	public ConsumerStatInfo(String consumerID, boolean anyStatStarted) {
		this.consumerID = consumerID;
		this.anyStatStarted = anyStatStarted;
	}

	public String getConsumerID() {
		return consumerID;
	}

	public boolean isAnyStatStarted() {
		return anyStatStarted;
	}
}
