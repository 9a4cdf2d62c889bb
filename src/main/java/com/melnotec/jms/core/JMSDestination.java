/*
 * Wraps an ActiveMQ destination so that the client hands out its own queue, topic and temporary
 * types, with equality and hash code taken from the wrapped destination. wrap chooses the subclass
 * from the ActiveMQ flags and gives a manager only to temporary ones. unwrap reverses this,
 * converting any other Destination through ActiveMQ's transform.
 */
package com.melnotec.jms.core;

import javax.jms.Destination;
import javax.jms.JMSException;

import org.apache.activemq.command.ActiveMQDestination;

/**
 * A destination of the Melnotec JMS client over the ActiveMQ destination of
 * the same name; a temporary one is deleted through its manager.
 */
public class JMSDestination implements Destination {

	protected ActiveMQDestination destination;
	private TemporaryDestinationManager manager;

	protected JMSDestination(ActiveMQDestination destination,
			TemporaryDestinationManager manager) {
		this.destination = destination;
		this.manager = manager;
	}

	/**
	 * A null d gives null; a temporary queue becomes a JMSTemporaryQueue holding manager, which is
	 * null when reached through wrap(d).
	 */
	public static JMSDestination wrap(ActiveMQDestination d,
			TemporaryDestinationManager manager) {
		if (d == null)
			return null;
		if (d.isTemporary())
			return d.isQueue() ? (JMSDestination) new JMSTemporaryQueue(d, manager)
					: new JMSTemporaryTopic(d, manager);
		return d.isQueue() ? (JMSDestination) new JMSQueue(d) : new JMSTopic(d);
	}

	public static JMSDestination wrap(ActiveMQDestination d) {
		return wrap(d, null);
	}

	public static ActiveMQDestination unwrap(Destination d) throws JMSException {
		if (d instanceof JMSDestination)
			return ((JMSDestination) d).destination;
		return d == null ? null : ActiveMQDestination.transform(d);
	}

	public ActiveMQDestination getActiveMQDestination() {
		return destination;
	}

	/**
	 * Every non-temporary wrapper, and any temporary one wrapped without a manager, throws
	 * JMSClientException instead of deleting.
	 */
	public void delete() throws JMSException {
		if (manager == null)
			throw new JMSClientException("Only the session that created "
					+ this + " can delete it. ");
		manager.deleteTemporaryDestination(this);
	}

	public String getQueueName() {
		return destination.getPhysicalName();
	}

	public String getTopicName() {
		return destination.getPhysicalName();
	}

	/**
	 * Separately wrapped copies of one ActiveMQ destination compare equal, so they match as
	 * hash-table keys.
	 */
	public boolean equals(Object o) {
		return o instanceof JMSDestination
				&& destination.equals(((JMSDestination) o).destination);
	}

	public int hashCode() {
		return destination.hashCode();
	}

	public String toString() {
		return destination.toString();
	}
}
