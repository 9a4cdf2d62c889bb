/*
 * Object message whose getter and setter pass straight to the wrapped ActiveMQ object message;
 * that same instance also backs the inherited header and property methods, so there is only one
 * underlying message.
 */
package com.melnotec.jms.message;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

import org.apache.activemq.command.ActiveMQObjectMessage;

public class JMSObjectMessage extends JMSMessage implements ObjectMessage {

	private ActiveMQObjectMessage body;

	public JMSObjectMessage() {
		this(new ActiveMQObjectMessage());
	}

	JMSObjectMessage(ActiveMQObjectMessage body) {
		super(body);
		this.body = body;
	}

	public void setObject(Serializable object) throws JMSException {
		body.setObject(object);
	}

	public Serializable getObject() throws JMSException {
		return body.getObject();
	}
}
