/*
 * Wraps an ActiveMQ consumer so that each message it yields comes back as a JMSMessage registered
 * with the owning session. Synchronous receives and listener delivery both go through take. For
 * listeners, ActiveMQ's availability callback only queues this consumer on the session's task
 * queue. The session's delivery thread then calls deliverAvailable, which drains without blocking
 * until nothing is left, the listener is cleared or the consumer closes.
 */
package com.melnotec.jms.client;

import com.melnotec.jms.core.data.ConsumerData;
import com.melnotec.jms.message.JMSMessage;
import com.melnotec.util.messages.PLogger;

import javax.jms.*;

import org.apache.activemq.ActiveMQMessageConsumer;
import org.apache.activemq.MessageAvailableListener;
import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.filter.BooleanExpression;

/** A consumer of the Melnotec JMS client over an ActiveMQ consumer. */
public class JMSMessageConsumer implements QueueReceiver, TopicSubscriber,
		MessageAvailableListener {

	private static PLogger pLogger = PLogger
			.getLogger("com.melnotec.jms.client.JMSMessageConsumer");

	private JMSSessionImpl session;
	private ActiveMQMessageConsumer consumer;
	private Destination destination;
	private String selector;
	private BooleanExpression expression;
	private boolean noLocal;
	private String consumerID;
	private ConsumerData consumerData;
	private MessageListener listener;
	private boolean closed = false;

	JMSMessageConsumer(JMSSessionImpl session, MessageConsumer consumer,
			Destination destination, String selector,
			BooleanExpression expression, boolean noLocal, String consumerID) {
		this.session = session;
		this.consumer = (ActiveMQMessageConsumer) consumer;
		this.destination = destination;
		this.selector = selector;
		this.expression = expression;
		this.noLocal = noLocal;
		this.consumerID = consumerID;
		consumerData = new ConsumerData(consumerID, destination.toString());
	}

	public Message receive() throws JMSException {
		return take(consumer.receive(), null);
	}

	public Message receive(long timeout) throws JMSException {
		return take(consumer.receive(timeout), null);
	}

	public Message receiveNoWait() throws JMSException {
		return take(consumer.receiveNoWait(), null);
	}

	/**
	 * A null m means nothing arrived, so null is returned without touching the session. Otherwise
	 * the message is counted before the listener runs, and under auto-acknowledge it is
	 * acknowledged only after onMessage returns normally.
	 */
	private Message take(Message m, MessageListener l) throws JMSException {
		if (m == null)
			return null;
		JMSMessage msg = JMSMessage.wrap((ActiveMQMessage) m);
		session.addMessageToAcknowledgeQueue(this, msg);
		if (l != null)
			l.onMessage(msg);
		if (session.acknowledgeMode == Session.AUTO_ACKNOWLEDGE)
			session.acknowledge(msg, false);
		return msg;
	}

	void deliverAvailable() {
		try {
			try {
				MessageListener l;
				// The listener is read again on each pass, so clearing it or closing the consumer
				// stops the drain before the next message is pulled.
				while ((l = listener) != null && !closed
						&& take(consumer.receiveNoWait(), l) != null)
					;
			} catch (RuntimeException e) {
				pLogger.logMessage("JMS0002", consumerID, e);
				// Under auto-acknowledge, a RuntimeException during the drain leads to recover, so
				// the message not yet acknowledged can be delivered again.
				if (session.acknowledgeMode == Session.AUTO_ACKNOWLEDGE)
					session.recover();
			}
		} catch (JMSException e) {
			pLogger.logMessage("JMS0002", consumerID, e);
		}
	}

	public void onMessageAvailable(MessageConsumer c) {
		// Only enqueues this consumer, so delivery runs on the session's thread; TaskQueue does
		// not add a consumer that is already queued.
		session.taskQ.add(this);
	}

	public MessageListener getMessageListener() throws JMSException {
		checkClosed();
		return listener;
	}

	public void setMessageListener(MessageListener listener)
			throws JMSException {
		checkClosed();
		this.listener = listener;
		consumer.setAvailableListener(listener == null ? null : this);
		// With a listener set, a drain is queued at once, so messages already buffered do not wait
		// for a new arrival.
		if (listener != null) {
			session.startDeliveryThread();
			session.taskQ.add(this);
		}
	}

	public String getMessageSelector() {
		return selector;
	}

	public boolean getNoLocal() throws JMSException {
		checkClosed();
		return noLocal;
	}

	public Queue getQueue() throws JMSException {
		checkClosed();
		return (Queue) destination;
	}

	public Topic getTopic() throws JMSException {
		checkClosed();
		return (Topic) destination;
	}

	Destination getDestination() {
		return destination;
	}

	public boolean accept(Message msg) {
		return session.getParser().matches(expression,
				((JMSMessage) msg).getActiveMQMessage());
	}

	public ConsumerData getConsumerData() {
		return consumerData;
	}

	private void checkClosed() throws javax.jms.IllegalStateException {
		if (closed)
			throw new javax.jms.IllegalStateException("Consumer closed. ");
	}

	/**
	 * Clearing the listener first makes a running drain stop at its next check; the session then
	 * drops this consumer's bookkeeping.
	 */
	public void close() throws JMSException {
		if (closed)
			return;
		closed = true;
		listener = null;
		consumer.close();
		session.consumerClosed(this, consumerID);
	}
}
