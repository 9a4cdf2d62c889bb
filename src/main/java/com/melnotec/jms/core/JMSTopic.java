/*
 * Non-temporary topic wrapper with no manager, so delete always throws.
 */
package com.melnotec.jms.core;

import javax.jms.Topic;

import org.apache.activemq.command.ActiveMQDestination;

public class JMSTopic extends JMSDestination implements Topic {

	JMSTopic(ActiveMQDestination destination) {
		super(destination, null);
	}
}
