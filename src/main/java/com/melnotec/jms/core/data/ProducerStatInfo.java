/*
 * Immutable holder of a producer ID and the msgCountStarted flag, both fixed at construction and
 * returned unchanged.
 */
package com.melnotec.jms.core.data;

public class ProducerStatInfo {

	private String producerID;
	private boolean msgCountStarted;

	public ProducerStatInfo(String producerID, boolean msgCountStarted) {
		this.producerID = producerID;
		this.msgCountStarted = msgCountStarted;
	}

	public String getProducerID() {
		return producerID;
	}

	public boolean isMsgCountStarted() {
		return msgCountStarted;
	}
}
