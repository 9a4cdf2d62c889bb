/*
 * Text message whose getter and setter forward to the wrapped ActiveMQ text message, which also
 * backs the inherited header and property methods.
 */
package com.melnotec.jms.message;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import org.apache.activemq.command.ActiveMQTextMessage;

public class JMSTextMessage extends JMSMessage implements TextMessage {

	private ActiveMQTextMessage body;

	public JMSTextMessage() {
		this(new ActiveMQTextMessage());
	}

	JMSTextMessage(ActiveMQTextMessage body) {
		super(body);
		this.body = body;
	}

	public void setText(String text) throws JMSException {
		body.setText(text);
	}

	public String getText() throws JMSException {
		return body.getText();
	}
}
