/*
 * Non-temporary queue wrapper with no manager, so delete always throws.
 */
package com.melnotec.jms.core;

import javax.jms.Queue;

import org.apache.activemq.command.ActiveMQDestination;

public class JMSQueue extends JMSDestination implements Queue {

	JMSQueue(ActiveMQDestination destination) {
		super(destination, null);
	}
}
