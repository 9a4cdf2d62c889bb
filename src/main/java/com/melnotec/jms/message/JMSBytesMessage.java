/*
 * Adapts an ActiveMQ bytes message to the JMS BytesMessage interface by forwarding every body read
 * and write to it. The same ActiveMQ object is also handed to the JMSMessage superclass, so
 * headers, properties and body live in one underlying message and nothing is copied. Instances
 * come from the public constructor, which starts an empty message, or from JMSMessage.wrap for an
 * existing one.
 */
package com.melnotec.jms.message;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

import org.apache.activemq.command.ActiveMQBytesMessage;

public class JMSBytesMessage extends JMSMessage implements BytesMessage {

	/**
	 * Same object as the inherited message field, kept under its concrete type so the body calls
	 * need no cast.
	 */
	private ActiveMQBytesMessage body;

	public JMSBytesMessage() {
		this(new ActiveMQBytesMessage());
	}

	/**
	 * Package-private, so code outside this package gets wrapped instances through
	 * JMSMessage.wrap; every method dereferences body, so it must not be null.
	 */
	JMSBytesMessage(ActiveMQBytesMessage body) {
		super(body);
		this.body = body;
	}

	public long getBodyLength() throws JMSException {
		return body.getBodyLength();
	}

	public boolean readBoolean() throws JMSException {
		return body.readBoolean();
	}

	public byte readByte() throws JMSException {
		return body.readByte();
	}

	public int readUnsignedByte() throws JMSException {
		return body.readUnsignedByte();
	}

	public short readShort() throws JMSException {
		return body.readShort();
	}

	public int readUnsignedShort() throws JMSException {
		return body.readUnsignedShort();
	}

	public char readChar() throws JMSException {
		return body.readChar();
	}

	public int readInt() throws JMSException {
		return body.readInt();
	}

	public long readLong() throws JMSException {
		return body.readLong();
	}

	public float readFloat() throws JMSException {
		return body.readFloat();
	}

	public double readDouble() throws JMSException {
		return body.readDouble();
	}

	public String readUTF() throws JMSException {
		return body.readUTF();
	}

	/**
	 * Under the BytesMessage contract, this returns the number of bytes read into the array, or -1
	 * once the end of the body has been reached.
	 */
	public int readBytes(byte[] bytes) throws JMSException {
		return body.readBytes(bytes);
	}

	public int readBytes(byte[] bytes, int length) throws JMSException {
		return body.readBytes(bytes, length);
	}

	public void writeBoolean(boolean value) throws JMSException {
		body.writeBoolean(value);
	}

	public void writeByte(byte value) throws JMSException {
		body.writeByte(value);
	}

	public void writeShort(short value) throws JMSException {
		body.writeShort(value);
	}

	public void writeChar(char value) throws JMSException {
		body.writeChar(value);
	}

	public void writeInt(int value) throws JMSException {
		body.writeInt(value);
	}

	public void writeLong(long value) throws JMSException {
		body.writeLong(value);
	}

	public void writeFloat(float value) throws JMSException {
		body.writeFloat(value);
	}

	public void writeDouble(double value) throws JMSException {
		body.writeDouble(value);
	}

	public void writeUTF(String value) throws JMSException {
		body.writeUTF(value);
	}

	public void writeBytes(byte[] bytes) throws JMSException {
		body.writeBytes(bytes);
	}

	public void writeBytes(byte[] bytes, int offset, int length)
			throws JMSException {
		body.writeBytes(bytes, offset, length);
	}

	public void writeObject(Object value) throws JMSException {
		body.writeObject(value);
	}

	/**
	 * Under the JMS contract, this makes the body read-only and moves back to its start; written
	 * contents can only be read back after a reset.
	 */
	public void reset() throws JMSException {
		body.reset();
	}
}
