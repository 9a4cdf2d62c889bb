/*
 * Temporary queue wrapper whose delete goes to its manager and fails if none was given.
 */
package com.melnotec.jms.core;

import javax.jms.TemporaryQueue;

import org.apache.activemq.command.ActiveMQDestination;

public class JMSTemporaryQueue extends JMSDestination implements TemporaryQueue {

	JMSTemporaryQueue(ActiveMQDestination destination,
			TemporaryDestinationManager manager) {
		super(destination, manager);
	}
}
