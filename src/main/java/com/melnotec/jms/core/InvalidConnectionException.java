/*
 * JMSException carrying only a message, with no error code or cause.
 */
package com.melnotec.jms.core;

import javax.jms.JMSException;

public class InvalidConnectionException extends JMSException {

	public InvalidConnectionException(String msg) {
		super(msg);
	}
}
