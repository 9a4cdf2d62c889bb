package com.melnotec.jms.core.data;

/** The statistics of a message producer: the messages it sent. */
public class ProducerData {

	private String producerID;
	private String destination;
	private long msgCount = 0;

	public ProducerData(String producerID, String destination) {
		this.producerID = producerID;
		this.destination = destination;
	}

	public synchronized void incrementMsgCount() {
		msgCount++;
	}

	public synchronized String toString() {
		return producerID + " -> " + destination + ": " + msgCount + " sent";
	}
}
