/*
 * Message-only JMSException, declared by TemporaryDestinationManager.deleteTemporaryDestination.
 */
package com.melnotec.jms.core;

import javax.jms.JMSException;

public class JMSServerException extends JMSException {

	public JMSServerException(String msg) {
		super(msg);
	}
}
