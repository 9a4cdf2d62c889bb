package com.melnotec.jms.client;

import java.util.LinkedList;

/**
 * The work of a session's delivery thread: the listener consumers that
 * messages are waiting for, each delivered in turn on this one thread.
 */
public class TaskQueue implements Runnable {

	private LinkedList consumers = new LinkedList();
	private boolean stopped = false;

	public synchronized void add(JMSMessageConsumer consumer) {
		if (!consumers.contains(consumer))
			consumers.addLast(consumer);
		notifyAll();
	}

	public synchronized void stop() {
		stopped = true;
		notifyAll();
	}

	private synchronized JMSMessageConsumer next() {
		while (!stopped && consumers.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
				stopped = true;
			}
		}
		return stopped ? null : (JMSMessageConsumer) consumers.removeFirst();
	}

	public void run() {
		JMSMessageConsumer consumer;
		while ((consumer = next()) != null)
			consumer.deliverAvailable();
	}
}
