/*
 * A JMSException that carries only a text message.
 */
package com.melnotec.jms.message;

import javax.jms.JMSException;

public class JMSMessageNotDelieveredException extends JMSException {

	public JMSMessageNotDelieveredException(String msg) {
		super(msg);
	}
}
