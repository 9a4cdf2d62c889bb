package com.melnotec.jms.core.data;

/** The statistics of a message consumer: the messages it delivered. */
public class ConsumerData {

	private String consumerID;
	private String destination;
	private long msgCount = 0;

	public ConsumerData(String consumerID, String destination) {
		this.consumerID = consumerID;
		this.destination = destination;
	}

	public synchronized void incrementMsgCount() {
		msgCount++;
	}

	public synchronized String toString() {
		return consumerID + " <- " + destination + ": " + msgCount + " received";
	}
}
