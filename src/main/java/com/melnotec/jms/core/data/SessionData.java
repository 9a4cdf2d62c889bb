/*
 * Groups a session ID with its producer and consumer statistics lists, keeping the caller's own
 * lists by reference. The add methods lock each list and skip a record already present. toString
 * prints the ID and both lists.
 */
package com.melnotec.jms.core.data;

import java.util.List;

/** The producers and consumers of a session whose statistics are kept. */
public class SessionData {

	private String sessionID;
	private List producerData;
	private List consumerData;

	public SessionData(String sessionID, List producerData, List consumerData) {
		this.sessionID = sessionID;
		this.producerData = producerData;
		this.consumerData = consumerData;
	}

	public void addProducerData(ProducerData data) {
		synchronized (producerData) {
			if (!producerData.contains(data))
				producerData.add(data);
		}
	}

	public void removeProducerData(ProducerData data) {
		// ProducerData does not override equals, so only the identical instance is removed.
		producerData.remove(data);
	}

	public void addConsumerData(ConsumerData data) {
		synchronized (consumerData) {
			if (!consumerData.contains(data))
				consumerData.add(data);
		}
	}

	public void removeConsumerData(ConsumerData data) {
		consumerData.remove(data);
	}

	public String toString() {
		return sessionID + " producers " + producerData + " consumers " + consumerData;
	}
}
