/*
 * Temporary topic wrapper whose delete goes to its manager and fails if none was given.
 */
package com.melnotec.jms.core;

import javax.jms.TemporaryTopic;

import org.apache.activemq.command.ActiveMQDestination;

public class JMSTemporaryTopic extends JMSDestination implements TemporaryTopic {

	JMSTemporaryTopic(ActiveMQDestination destination,
			TemporaryDestinationManager manager) {
		super(destination, manager);
	}
}
