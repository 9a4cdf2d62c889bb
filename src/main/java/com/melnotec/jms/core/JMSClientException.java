/*
 * Message-only JMSException; JMSDestination.delete throws it when no manager is set.
 */
package com.melnotec.jms.core;

import javax.jms.JMSException;

public class JMSClientException extends JMSException {

	public JMSClientException(String msg) {
		super(msg);
	}
}
