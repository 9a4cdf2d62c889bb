/*
 * Hands each message from an ActiveMQ listener to a server session taken from the pool. It raises
 * the connection's in-flight count, wraps the message, loads it into that session's JMSSession
 * together with this consumer, and starts the server session. A JMSException is logged, not
 * rethrown.
 */
package com.melnotec.jms.client;

import com.melnotec.jms.message.JMSMessage;
import com.melnotec.util.messages.PLogger;

import javax.jms.*;

import org.apache.activemq.command.ActiveMQMessage;

/**
 * A connection consumer: each message that its ActiveMQ consumer gets is
 * loaded into the JMSSession of a server session from the pool, which then
 * runs the session.
 */
public class JMSConnectionConsumer implements ConnectionConsumer,
		MessageListener {

	private static PLogger pLogger = PLogger
			.getLogger("com.melnotec.jms.client.JMSConnectionConsumer");

	private JMSConnection connection;
	private Session session;
	private ServerSessionPool pool;
	private String type;
	private String name;

	JMSConnectionConsumer(JMSConnection connection, Session session,
			ServerSessionPool pool, String type, String name) {
		this.connection = connection;
		this.session = session;
		this.pool = pool;
		this.type = type;
		this.name = name;
	}

	public void onMessage(Message message) {
		ServerSession serverSession = null;
		try {
			serverSession = pool.getServerSession();
			connection.incrementMsgsBeingProcessed();
			((JMSSession) serverSession.getSession()).loadMessage(JMSMessage
					.wrap((ActiveMQMessage) message), this);
			serverSession.start();
		} catch (JMSException e) {
			// A non-null serverSession means the increment was reached, so the count is lowered
			// again; when the pool itself failed, nothing was counted.
			if (serverSession != null)
				connection.decrementMsgsBeingProcessed();
			pLogger.logMessage("JMS0003", message, e);
		}
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	/**
	 * Durable exactly when a subscription name was given.
	 */
	public boolean isDurable() {
		return name != null;
	}

	public ServerSessionPool getServerSessionPool() throws JMSException {
		return pool;
	}

	public void close() throws JMSException {
		session.close();
	}
}
