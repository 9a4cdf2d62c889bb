/*
 * Sends messages through an underlying JMS producer while showing the client's own destination and
 * statistics. Every send and publish overload ends in the five-argument send. That method uses the
 * bound destination when none is given, asks the session to check sender access, and unwraps a
 * JMSMessage to its ActiveMQ message. A failed send is reported to the session by message ID and
 * rethrown, and only a successful send raises the message count. Delivery defaults come from the
 * session at construction, and the setters and getters pass straight to the underlying producer.
 */
package com.melnotec.jms.client;

import com.melnotec.jms.core.JMSDestination;
import com.melnotec.jms.core.data.ProducerData;
import com.melnotec.jms.message.JMSMessage;

import javax.jms.*;

/**
 * A producer of the Melnotec JMS client: sends the wrapped ActiveMQ
 * messages through an ActiveMQ producer.
 */
public class JMSMessageProducer implements QueueSender, TopicPublisher {

	private JMSSession session;
	private MessageProducer producer;
	private JMSDestination destination;
	private String producerID;
	private ProducerData producerData;

	JMSMessageProducer(JMSSession session, MessageProducer producer,
			JMSDestination destination, String producerID) throws JMSException {
		this.session = session;
		this.producer = producer;
		this.destination = destination;
		this.producerID = producerID;
		// String.valueOf is used because destination is null for a producer created without one,
		// so its statistics are labelled "null" instead of failing.
		producerData = new ProducerData(producerID, String.valueOf(destination));
		producer.setDeliveryMode(session.getDefaultDeliveryMode());
		producer.setPriority(session.getDefaultPriority());
		producer.setTimeToLive(session.getDefaultTimeToLive());
	}

	public void send(Destination d, Message message, int deliveryMode,
			int priority, long timeToLive) throws JMSException {
		// A non-null d is unwrapped and wrapped again, so even a foreign Destination
		// implementation reaches the access check as a JMSDestination.
		JMSDestination target = d == null ? destination : JMSDestination
				.wrap(JMSDestination.unwrap(d));
		session.checkSenderAccess(target);
		Message m = message instanceof JMSMessage ? ((JMSMessage) message)
				.getActiveMQMessage() : message;
		try {
			// A null d sends to the producer's bound destination; otherwise the ActiveMQ form of
			// the named target is passed explicitly.
			if (d == null)
				producer.send(m, deliveryMode, priority, timeToLive);
			else
				producer.send(target.getActiveMQDestination(), m,
						deliveryMode, priority, timeToLive);
		} catch (JMSException e) {
			// The session learns which message ID failed before the exception propagates, and the
			// count below is skipped.
			session.handleUndeliveredMessages(message.getJMSMessageID());
			throw e;
		}
		producerData.incrementMsgCount();
	}

	public void send(Message message) throws JMSException {
		send(null, message, getDeliveryMode(), getPriority(), getTimeToLive());
	}

	public void send(Message message, int deliveryMode, int priority,
			long timeToLive) throws JMSException {
		send(null, message, deliveryMode, priority, timeToLive);
	}

	public void send(Destination d, Message message) throws JMSException {
		send(d, message, getDeliveryMode(), getPriority(), getTimeToLive());
	}

	public void send(Queue queue, Message message) throws JMSException {
		send(queue, message, getDeliveryMode(), getPriority(), getTimeToLive());
	}

	public void send(Queue queue, Message message, int deliveryMode,
			int priority, long timeToLive) throws JMSException {
		send((Destination) queue, message, deliveryMode, priority, timeToLive);
	}

	public void publish(Message message) throws JMSException {
		send(message);
	}

	public void publish(Message message, int deliveryMode, int priority,
			long timeToLive) throws JMSException {
		send(null, message, deliveryMode, priority, timeToLive);
	}

	public void publish(Topic topic, Message message) throws JMSException {
		send(topic, message);
	}

	public void publish(Topic topic, Message message, int deliveryMode,
			int priority, long timeToLive) throws JMSException {
		send(topic, message, deliveryMode, priority, timeToLive);
	}

	public Destination getDestination() throws JMSException {
		// The underlying result is discarded; the call only lets a JMSException from the producer
		// reach the caller before the wrapped destination is returned.
		producer.getDestination();
		return destination;
	}

	public Queue getQueue() throws JMSException {
		// Valid only when the bound destination is a queue; otherwise the cast throws
		// ClassCastException.
		return (Queue) getDestination();
	}

	public Topic getTopic() throws JMSException {
		return (Topic) getDestination();
	}

	public void setDisableMessageID(boolean value) throws JMSException {
		producer.setDisableMessageID(value);
	}

	public boolean getDisableMessageID() throws JMSException {
		return producer.getDisableMessageID();
	}

	public void setDisableMessageTimestamp(boolean value) throws JMSException {
		producer.setDisableMessageTimestamp(value);
	}

	public boolean getDisableMessageTimestamp() throws JMSException {
		return producer.getDisableMessageTimestamp();
	}

	public void setDeliveryMode(int deliveryMode) throws JMSException {
		producer.setDeliveryMode(deliveryMode);
	}

	public int getDeliveryMode() throws JMSException {
		return producer.getDeliveryMode();
	}

	public void setPriority(int priority) throws JMSException {
		producer.setPriority(priority);
	}

	public int getPriority() throws JMSException {
		return producer.getPriority();
	}

	public void setTimeToLive(long timeToLive) throws JMSException {
		producer.setTimeToLive(timeToLive);
	}

	public long getTimeToLive() throws JMSException {
		return producer.getTimeToLive();
	}

	public ProducerData getProducerData() {
		return producerData;
	}

	/**
	 * The underlying producer is closed first; if that throws, the ID map entry and statistics
	 * record stay registered.
	 */
	public void close() throws JMSException {
		producer.close();
		session.producerIDVsJMSProducer.remove(producerID);
		session.removeProducerData(producerData);
	}
}
