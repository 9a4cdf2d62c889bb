/*
 * Implements the JMS Message interface as a thin wrapper over an ActiveMQ message. Header and
 * property accessors forward to that message, and destinations are converted through
 * JMSDestination in both directions. The static wrap method picks the wrapper subclass that
 * matches the ActiveMQ body type, and each subclass passes its own body object up, so both views
 * share one message. Acknowledgement goes to an Acknowledgable set from outside rather than to the
 * wrapped message. setObjectProperty is the only accessor that checks its argument before
 * forwarding.
 */
package com.melnotec.jms.message;

import com.melnotec.jms.core.JMSDestination;

import java.util.Enumeration;

import javax.jms.*;
import javax.jms.Message;

import org.apache.activemq.command.*;

/** A message of the Melnotec JMS client. */
public class JMSMessage implements Message {

	/**
	 * Protected so subclasses can reach it; each subclass also keeps this same object under its
	 * concrete body type.
	 */
	protected ActiveMQMessage message;
	/**
	 * Null until setJMSAcknowledgable is called.
	 */
	private Acknowledgable acknowledgable;

	public JMSMessage() {
		this(new ActiveMQMessage());
	}

	/**
	 * Used by wrap and by the subclass constructors; the message is kept by reference, so changes
	 * made here show in the passed object.
	 */
	protected JMSMessage(ActiveMQMessage message) {
		this.message = message;
	}

	/**
	 * Dispatches on the runtime ActiveMQ class, e.g. an ActiveMQTextMessage yields a
	 * JMSTextMessage; any class not listed, including a plain ActiveMQMessage, falls through to a
	 * plain JMSMessage with no body accessors.
	 */
	public static JMSMessage wrap(ActiveMQMessage m) {
		if (m instanceof ActiveMQTextMessage)
			return new JMSTextMessage((ActiveMQTextMessage) m);
		if (m instanceof ActiveMQMapMessage)
			return new JMSMapMessage((ActiveMQMapMessage) m);
		if (m instanceof ActiveMQBytesMessage)
			return new JMSBytesMessage((ActiveMQBytesMessage) m);
		if (m instanceof ActiveMQStreamMessage)
			return new JMSStreamMessage((ActiveMQStreamMessage) m);
		if (m instanceof ActiveMQObjectMessage)
			return new JMSObjectMessage((ActiveMQObjectMessage) m);
		return new JMSMessage(m);
	}

	/**
	 * Returns the very object this wrapper changes, so edits made through either one are visible
	 * in the other.
	 */
	public ActiveMQMessage getActiveMQMessage() {
		return message;
	}

	public void setJMSAcknowledgable(Acknowledgable acknowledgable) {
		this.acknowledgable = acknowledgable;
	}

	/**
	 * With no acknowledgable set, the call returns without doing anything and without an error.
	 */
	public void acknowledge() throws JMSException {
		if (acknowledgable != null)
			acknowledgable.acknowledge();
	}

	/**
	 * Acts on the shared underlying message, so the subclass body view sees the cleared body too.
	 */
	public void clearBody() throws JMSException {
		message.clearBody();
	}

	public String getJMSMessageID() throws JMSException {
		return message.getJMSMessageID();
	}

	public void setJMSMessageID(String id) throws JMSException {
		message.setJMSMessageID(id);
	}

	public long getJMSTimestamp() throws JMSException {
		return message.getJMSTimestamp();
	}

	public void setJMSTimestamp(long timestamp) throws JMSException {
		message.setJMSTimestamp(timestamp);
	}

	public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
		return message.getJMSCorrelationIDAsBytes();
	}

	public void setJMSCorrelationIDAsBytes(byte[] id) throws JMSException {
		message.setJMSCorrelationIDAsBytes(id);
	}

	public void setJMSCorrelationID(String id) throws JMSException {
		message.setJMSCorrelationID(id);
	}

	public String getJMSCorrelationID() throws JMSException {
		return message.getJMSCorrelationID();
	}

	/**
	 * Converts the ActiveMQ reply-to destination into the client's destination type; the setter
	 * below does the reverse with unwrap.
	 */
	public Destination getJMSReplyTo() throws JMSException {
		return JMSDestination.wrap(message.getReplyTo());
	}

	public void setJMSReplyTo(Destination replyTo) throws JMSException {
		message.setReplyTo(JMSDestination.unwrap(replyTo));
	}

	public Destination getJMSDestination() throws JMSException {
		return JMSDestination.wrap(message.getDestination());
	}

	public void setJMSDestination(Destination destination) throws JMSException {
		message.setDestination(JMSDestination.unwrap(destination));
	}

	public int getJMSDeliveryMode() throws JMSException {
		return message.getJMSDeliveryMode();
	}

	public void setJMSDeliveryMode(int deliveryMode) throws JMSException {
		message.setJMSDeliveryMode(deliveryMode);
	}

	public boolean getJMSRedelivered() throws JMSException {
		return message.getJMSRedelivered();
	}

	public void setJMSRedelivered(boolean redelivered) throws JMSException {
		message.setJMSRedelivered(redelivered);
	}

	public String getJMSType() throws JMSException {
		return message.getJMSType();
	}

	public void setJMSType(String type) throws JMSException {
		message.setJMSType(type);
	}

	public long getJMSExpiration() throws JMSException {
		return message.getJMSExpiration();
	}

	public void setJMSExpiration(long expiration) throws JMSException {
		message.setJMSExpiration(expiration);
	}

	public int getJMSPriority() throws JMSException {
		return message.getJMSPriority();
	}

	public void setJMSPriority(int priority) throws JMSException {
		message.setJMSPriority(priority);
	}

	public void clearProperties() throws JMSException {
		message.clearProperties();
	}

	public boolean propertyExists(String name) throws JMSException {
		return message.propertyExists(name);
	}

	public boolean getBooleanProperty(String name) throws JMSException {
		return message.getBooleanProperty(name);
	}

	public byte getByteProperty(String name) throws JMSException {
		return message.getByteProperty(name);
	}

	public short getShortProperty(String name) throws JMSException {
		return message.getShortProperty(name);
	}

	public int getIntProperty(String name) throws JMSException {
		return message.getIntProperty(name);
	}

	public long getLongProperty(String name) throws JMSException {
		return message.getLongProperty(name);
	}

	public float getFloatProperty(String name) throws JMSException {
		return message.getFloatProperty(name);
	}

	public double getDoubleProperty(String name) throws JMSException {
		return message.getDoubleProperty(name);
	}

	public String getStringProperty(String name) throws JMSException {
		return message.getStringProperty(name);
	}

	public Object getObjectProperty(String name) throws JMSException {
		return message.getObjectProperty(name);
	}

	public Enumeration getPropertyNames() throws JMSException {
		return message.getPropertyNames();
	}

	public void setBooleanProperty(String name, boolean value)
			throws JMSException {
		message.setBooleanProperty(name, value);
	}

	public void setByteProperty(String name, byte value) throws JMSException {
		message.setByteProperty(name, value);
	}

	public void setShortProperty(String name, short value) throws JMSException {
		message.setShortProperty(name, value);
	}

	public void setIntProperty(String name, int value) throws JMSException {
		message.setIntProperty(name, value);
	}

	public void setLongProperty(String name, long value) throws JMSException {
		message.setLongProperty(name, value);
	}

	public void setFloatProperty(String name, float value) throws JMSException {
		message.setFloatProperty(name, value);
	}

	public void setDoubleProperty(String name, double value)
			throws JMSException {
		message.setDoubleProperty(name, value);
	}

	public void setStringProperty(String name, String value)
			throws JMSException {
		message.setStringProperty(name, value);
	}

	/**
	 * Accepts only Boolean, Byte, Short, Integer, Long, Float, Double and String. Any other type,
	 * and null (which fails every instanceof), raises MessageFormatException before the underlying
	 * message is touched, e.g. a Character gives "Invalid property type java.lang.Character" and
	 * null gives "Invalid property type null".
	 */
	public void setObjectProperty(String name, Object value)
			throws JMSException {
		if (!(value instanceof Boolean || value instanceof Byte
				|| value instanceof Short || value instanceof Integer
				|| value instanceof Long || value instanceof Float
				|| value instanceof Double || value instanceof String))
			throw new MessageFormatException("Invalid property type "
					+ (value == null ? null : value.getClass().getName()));
		message.setObjectProperty(name, value);
	}
}
