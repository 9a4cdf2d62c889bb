/*
 * Adapts one ActiveMQ connection, obtained from JMSServer for a server name, to the JMS queue and
 * topic connection interfaces. Sessions made by createSession are wrapped in JMSSessionImpl and
 * kept in a synchronized list, so start can wake their listeners and close can close them.
 * Connection consumers get their own broker session outside that list. close sets the closed flag
 * once, and after that checkClosed makes later calls fail. A counter of messages in progress lets
 * close wait up to 30 seconds when the connection serves the app server.
 */
package com.melnotec.jms.client;

import com.melnotec.jms.core.*;
import com.melnotec.jms.server.JMSServer;
import com.melnotec.util.jms.selector.Parser;
import com.melnotec.util.messages.PLogger;

import java.util.*;

import javax.jms.*;
import javax.jms.Queue;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQSession;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQTempDestination;

/** A connection of the Melnotec JMS client to the JMS server of a server name (the embedded broker, see JMSServer). */
public class JMSConnection implements QueueConnection, TopicConnection {

	private static PLogger pLogger = PLogger
			.getLogger("com.melnotec.jms.client.JMSConnection");

	private ActiveMQConnection connection;
	private boolean closed = false;
	private boolean forAppServer = false;
	private int sessionNo = 0;
	private int msgsBeingProcessed = 0;
	private Parser parser = new Parser();
	/**
	 * start and close iterate over a copy taken in one synchronized call, so concurrent adds do
	 * not disturb them.
	 */
	List sessions = Collections.synchronizedList(new LinkedList());

	public JMSConnection(String serverName) throws JMSException {
		this(serverName, null);
	}

	public JMSConnection(String serverName, String clientID)
			throws JMSException {
		connection = JMSServer.connect(serverName, clientID);
	}

	private void checkClosed() throws javax.jms.IllegalStateException {
		if (closed)
			throw new javax.jms.IllegalStateException("Connection closed. ");
	}

	public Session createSession(boolean transacted, int acknowledgeMode)
			throws JMSException {
		checkClosed();
		// A non-transacted session needs a mode from AUTO_ACKNOWLEDGE to DUPS_OK_ACKNOWLEDGE, so 0
		// is rejected; a transacted session skips the check.
		if (!transacted
				&& (acknowledgeMode < Session.AUTO_ACKNOWLEDGE || acknowledgeMode > Session.DUPS_OK_ACKNOWLEDGE))
			throw new JMSClientException("Invalid acknowledge mode "
					+ acknowledgeMode);
		// The broker session is always transacted or CLIENT_ACKNOWLEDGE, whatever mode was asked;
		// the requested mode goes to the wrapper alongside it.
		JMSSessionImpl session = new JMSSessionImpl(this, connection
				.createSession(transacted, transacted ? Session.SESSION_TRANSACTED
						: Session.CLIENT_ACKNOWLEDGE), transacted,
				acknowledgeMode);
		sessions.add(session);
		return session;
	}

	public QueueSession createQueueSession(boolean transacted,
			int acknowledgeMode) throws JMSException {
		return (QueueSession) createSession(transacted, acknowledgeMode);
	}

	public TopicSession createTopicSession(boolean transacted,
			int acknowledgeMode) throws JMSException {
		return (TopicSession) createSession(transacted, acknowledgeMode);
	}

	public ConnectionConsumer createConnectionConsumer(Destination destination,
			String messageSelector, ServerSessionPool sessionPool,
			int maxMessages) throws JMSException {
		return createConnectionConsumer(destination, null, messageSelector,
				sessionPool);
	}

	public ConnectionConsumer createConnectionConsumer(Queue queue,
			String messageSelector, ServerSessionPool sessionPool,
			int maxMessages) throws JMSException {
		return createConnectionConsumer(queue, null, messageSelector,
				sessionPool);
	}

	public ConnectionConsumer createConnectionConsumer(Topic topic,
			String messageSelector, ServerSessionPool sessionPool,
			int maxMessages) throws JMSException {
		return createConnectionConsumer(topic, null, messageSelector,
				sessionPool);
	}

	public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
			String subscriptionName, String messageSelector,
			ServerSessionPool sessionPool, int maxMessages)
			throws JMSException {
		return createConnectionConsumer(topic, subscriptionName,
				messageSelector, sessionPool);
	}

	/**
	 * Each connection consumer gets its own broker session that acknowledges messages one by one
	 * and is not added to sessions. A durable name makes a durable subscriber, which needs a
	 * topic, with noLocal false.
	 */
	private ConnectionConsumer createConnectionConsumer(Destination d,
			String durableName, String messageSelector,
			ServerSessionPool sessionPool) throws JMSException {
		checkClosed();
		ActiveMQDestination destination = JMSDestination.unwrap(d);
		Session session = connection.createSession(false,
				ActiveMQSession.INDIVIDUAL_ACKNOWLEDGE);
		MessageConsumer consumer = durableName == null ? session
				.createConsumer(destination, messageSelector) : session
				.createDurableSubscriber((Topic) destination, durableName,
						messageSelector, false);
		JMSConnectionConsumer connectionConsumer = new JMSConnectionConsumer(
				this, session, sessionPool, destination.isQueue() ? "QueueType"
						: "TopicType", durableName);
		consumer.setMessageListener(connectionConsumer);
		return connectionConsumer;
	}

	public String getClientID() {
		return connection.getConnectionInfo().getClientId();
	}

	public void setClientID(String clientID) throws JMSException {
		checkClosed();
		connection.setClientID(clientID);
	}

	public byte[] getClientIDAsBytes() {
		// Encodes with the platform's default charset.
		return getClientID().getBytes();
	}

	public JMSConnection getClientInfo() {
		return this;
	}

	public ConnectionMetaData getMetaData() throws JMSException {
		return connection.getMetaData();
	}

	public ExceptionListener getExceptionListener() throws JMSException {
		return connection.getExceptionListener();
	}

	public void setExceptionListener(ExceptionListener listener)
			throws JMSException {
		connection.setExceptionListener(listener);
	}

	public void start() throws JMSException {
		checkClosed();
		connection.start();
		// Listeners are woken only after the broker connection has started.
		for (Iterator itr = new ArrayList(sessions).iterator(); itr.hasNext();)
			((JMSSessionImpl) itr.next()).wakeListeners();
	}

	public void stop() throws JMSException {
		checkClosed();
		connection.stop();
	}

	public void close() throws JMSException {
		if (closed)
			return;
		// Set before anything else, so checkClosed rejects new work while closing is under way; a
		// second close returns at once.
		closed = true;
		connection.stop();
		synchronized (this) {
			// Only an app-server connection waits, for up to 30 seconds; otherwise the deadline is
			// now and the loop does not run. For example, with 2 messages in progress, close
			// rechecks every 500 ms until decrementMsgsBeingProcessed brings the count to 0.
			long end = System.currentTimeMillis() + (forAppServer ? 30000 : 0);
			while (msgsBeingProcessed > 0 && System.currentTimeMillis() < end) {
				try {
					wait(500);
				} catch (InterruptedException e) {
					// An interrupt ends the wait, and closing goes on.
					break;
				}
			}
		}
		// Sessions are closed before the broker connection.
		Iterator itr = new ArrayList(sessions).iterator();
		while (itr.hasNext())
			((Session) itr.next()).close();
		connection.close();
	}

	public boolean isConnectionClosed() {
		return closed;
	}

	synchronized int getUniqueSessionNo() {
		// Pre-increment, so the first number handed out is 1.
		return ++sessionNo;
	}

	synchronized void incrementMsgsBeingProcessed() {
		msgsBeingProcessed++;
	}

	synchronized void decrementMsgsBeingProcessed() {
		msgsBeingProcessed--;
		// Wakes a close that is waiting for in-progress messages.
		notifyAll();
	}

	void setForAppServer(boolean flag) {
		forAppServer = flag;
	}

	Parser getParser() {
		return parser;
	}

	long getTimeDiffClientServer() {
		return 0;
	}

	boolean isEnableCompression() {
		return connection.isUseCompression();
	}

	long getMinCompressionSize() {
		return 0;
	}

	/**
	 * These are the JMS standard defaults: no expiry, persistent delivery and priority 4.
	 */
	long getDefaultTimeToLive() {
		return Message.DEFAULT_TIME_TO_LIVE;
	}

	int getDefaultDeliveryMode() {
		return Message.DEFAULT_DELIVERY_MODE;
	}

	int getDefaultPriority() {
		return Message.DEFAULT_PRIORITY;
	}

	void checkSenderAccess(JMSDestination jmsDestination)
			throws InvalidConnectionException {
		// Only the closed state is checked; the destination is not examined.
		if (closed)
			throw new InvalidConnectionException("Connection closed. ");
	}

	void deleteTemporaryDestination(JMSDestination jds)
			throws JMSClientException, JMSServerException {
		if (closed)
			throw new JMSClientException("Connection closed. ");
		// The destination must wrap an ActiveMQ temporary destination; a JMSException from the
		// broker comes back as a JMSServerException carrying only its message.
		try {
			((ActiveMQTempDestination) jds.getActiveMQDestination()).delete();
		} catch (JMSException e) {
			throw new JMSServerException(e.getMessage());
		}
	}

	void handleUndeliveredMessages(String msgID) {
		pLogger.logMessage("JMS0001", msgID);
	}
}
