package com.melnotec.jms.client;

import com.melnotec.jms.core.InvalidConnectionException;
import com.melnotec.jms.core.JMSClientException;
import com.melnotec.jms.core.JMSDestination;
import com.melnotec.jms.core.JMSServerException;
import com.melnotec.jms.core.TemporaryDestinationManager;
import com.melnotec.jms.core.data.ConsumerData;
import com.melnotec.jms.core.data.ConsumerStatInfo;
import com.melnotec.jms.core.data.ProducerData;
import com.melnotec.jms.core.data.ProducerStatInfo;
import com.melnotec.jms.core.data.SessionData;
import com.melnotec.jms.core.data.SessionStatInfo;
import com.melnotec.jms.message.Acknowledgable;
import com.melnotec.jms.message.JMSBytesMessage;
import com.melnotec.jms.message.JMSMapMessage;
import com.melnotec.jms.message.JMSMessage;
import com.melnotec.jms.message.JMSMessageNotDelieveredException;
import com.melnotec.jms.message.JMSObjectMessage;
import com.melnotec.jms.message.JMSStreamMessage;
import com.melnotec.jms.message.JMSTextMessage;
import com.melnotec.jms.util.UniqueIDGenerator;
import com.melnotec.util.jms.selector.Parser;
import com.melnotec.util.logging.Level;
import com.melnotec.util.logging.Tracer;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

public abstract class JMSSession implements Session, Acknowledgable, TemporaryDestinationManager {

	protected boolean closed = false;
	protected boolean transacted = false;
	protected MessageListener msgListener;

	protected String sessionID = null;
	protected byte[] b_sessionID;
	/**
	 * Keyed by destination; accept() expects destinationVsConsumers to hold a synchronized-on list
	 * of consumers for each destination it is asked about.
	 */
	protected Hashtable destinationVsSenders = new Hashtable();
	protected Hashtable destinationVsConsumers;
	protected int acknowledgeMode;
	/**
	 * -1 until a subclass sets a limit through setMaximumUnacknowledgedMessages.
	 */
	public int maximumUnacknowledgedMessages = -1;
	protected TaskQueue taskQ;
	protected JMSConnection jmsConnection;
	protected Hashtable producerIDVsJMSProducer = null;
	Hashtable selectors = new Hashtable();

	/**
	 * Static and reassigned by every constructor, so all sessions share the last tracer obtained.
	 */
	private static transient Tracer tracer;

	protected int consumerCount = 0;
	protected int consumerNo = 0;
	/**
	 * Producer numbering starts at 1 while consumer numbering starts at 0.
	 */
	protected int producerNo = 1;
	private Thread deliveryThread = null;
	/**
	 * While true, accept() passes every message without looking at destinations or consumer
	 * selectors.
	 */
	protected boolean isAllEmptySelectors = true;

	/**
	 * messages for this session are loaded into this queue by the
	 * connectionConsumer
	 **/
	private LinkedList msgQ = null;
	/**
	 * Messages handed to the MessageListener by this session's run method are
	 * kept in this queue until they are acknowledged.
	 **/
	protected LinkedList unackMessageList = null;

	/**
	 * the connectionconsumer through which the current msg queue has been
	 * loaded.
	 **/
	protected JMSConnectionConsumer currentConsumer = null;
	protected List unacknowledgedMsgs = null;
	/** maintains details about consumer and producer management */
	protected SessionData sessionData = null;

	protected Hashtable consumerIDVsJMSConsumer = null;

	protected JMSSession(JMSConnection jmsConnection) {
		tracer = Tracer
				.getLogger("com.melnotec.jms.client.JMSSession");
		this.jmsConnection = jmsConnection;
		init();
	}

	private void init() {
		msgQ = new LinkedList();
		unackMessageList = new LinkedList();
		// The session ID combines the client ID with a per-connection session number, so it is
		// unique only within that client ID's sessions.
		sessionID = UniqueIDGenerator.getSessionID(jmsConnection.getClientInfo()
				.getClientID(), jmsConnection.getUniqueSessionNo());
		// Cached bytes use the platform default charset; anything comparing them must encode the
		// same way.
		b_sessionID = sessionID.getBytes();
		// Producer and consumer data lists are synchronized because updateSessionData and producer
		// or consumer setup may run on different threads.
		sessionData = new SessionData(sessionID, Collections
				.synchronizedList(new LinkedList()), Collections
				.synchronizedList(new LinkedList()));
		consumerIDVsJMSConsumer = new Hashtable();
		producerIDVsJMSProducer = new Hashtable();
	}

	/* *************MESSAGE CREATION METHODS *********** */

	/**
	 * creates a JMSBytesMessage obj.
	 * 
	 * @return BytesMessage
	 * @exception JMSException
	 */
	public BytesMessage createBytesMessage() throws JMSException {
		if (closed) {
			throwIllegalStateException("Session closed. ");
		}
		return new JMSBytesMessage();
	}

	/**
	 * creates a JMSMapMessage obj.
	 * 
	 * @exception JMSException
	 */
	public MapMessage createMapMessage() throws JMSException {
		if (closed) {
			throwIllegalStateException("Session closed. ");
		}
		return new JMSMapMessage();
	}

	/**
	 * creates a JMSMessage obj.
	 * 
	 * @exception JMSException
	 */
	public Message createMessage() throws JMSException {
		if (closed) {
			throwIllegalStateException("Session closed. ");
		}
		return new JMSMessage();
	}

	/**
	 * creates a JMSObjectMessage obj.
	 * 
	 * @exception JMSException
	 * @return ObjectMessage
	 */
	public ObjectMessage createObjectMessage() throws JMSException {
		if (closed) {
			throwIllegalStateException("Session closed. ");
		}
		return new JMSObjectMessage();
	}

	/**
	 * creates a JMSObjectMessage and sets the passed serializable as its
	 * object.
	 * 
	 * @param object
	 *            is a Serializable
	 * @exception JMSException
	 * @return ObjectMessage
	 */
	public ObjectMessage createObjectMessage(Serializable object)
			throws JMSException {
		if (closed) {
			throwIllegalStateException("Session closed. ");
		}
		ObjectMessage objMessage = new JMSObjectMessage();
		objMessage.setObject(object);
		return objMessage;
	}

	/**
	 * @return instance of JMSStreamMessage
	 * 
	 * @throws JMSException
	 */
	public StreamMessage createStreamMessage() throws JMSException {
		if (closed) {
			throwIllegalStateException("Session closed. ");
		}
		return new JMSStreamMessage();
	}

	/**
	 * creates a JMSTextMessage obj.
	 * 
	 * @exception JMSException
	 */
	public TextMessage createTextMessage() throws JMSException {
		if (closed) {
			throwIllegalStateException("Session closed. ");
		}
		return new JMSTextMessage();
	}

	/**
	 * creates a JMSTextMessage and sets the passed string as its text.
	 * 
	 * @param string
	 *            is the textDatas of the message
	 * @exception JMSException
	 * @return TextMessage
	 */
	public TextMessage createTextMessage(String string) throws JMSException {
		if (closed) {
			throwIllegalStateException("Session closed. ");
		}
		TextMessage textMessage = new JMSTextMessage();
		textMessage.setText(string);
		return textMessage;
	}

	/**
	 * creates a JMSTextMessage and sets the passed string as its text.
	 * 
	 * @param stringBuffer
	 * @throws JMSException
	 * @return TextMessage
	 */
	public TextMessage createTextMessage(StringBuffer stringBuffer)
			throws JMSException {
		if (closed) {
			throwIllegalStateException("Session closed. ");
		}
		TextMessage textMessage = new JMSTextMessage();
		textMessage.setText(stringBuffer.toString());
		return textMessage;
	}

	public boolean getTransacted() throws JMSException {
		if (closed)
			throw new javax.jms.IllegalStateException("Closed");
		return transacted;
	}

	public void run() {
		if (msgListener == null)
			throw new RuntimeException(
					"Message Listener is not set for this session yet. Session's run method should not be called without setting a MessageListener.");
		// loop through all the messages queued in this session's message queue
		try {
			int size = msgQ.size();
			// The size is read once, so messages loaded while the listener runs wait for the next
			// call to run instead of being handled in this pass.
			for (int i = 0; i < size; i++) {
				Message msg = (Message) msgQ.removeFirst();
				// push the received message on to the unacknowledged queue
				if (msg.getJMSRedelivered() == true) {
					boolean msgAlreadyPresent = false;
					for (int k = 0; k < unackMessageList.size(); k++) {
						Message tempMsg = (Message) unackMessageList.get(k);
						if (tempMsg.getJMSMessageID().equals(msg.getJMSMessageID())) {
							msgAlreadyPresent = true;
							break;
						}
					}
					if (msgAlreadyPresent == false)
						unackMessageList.addLast(msg);
				} else if ((currentConsumer.getType() == "TopicType")
						&& (currentConsumer.isDurable())) {
					// Durable topic subscribers keep their unacknowledged messages in
					// subclass-managed storage instead of the shared list.
					addToDurableUnAckMessages(currentConsumer, msg);
				} else {
					unackMessageList.addLast(msg);
				}
				// in CLIENT_ACKNOWLEDGE mode the client acknowledges the
				// message through this session.
				if ((transacted == false)
						&& (acknowledgeMode == Session.CLIENT_ACKNOWLEDGE)) {
					((JMSMessage) msg).setJMSAcknowledgable(this);
				}
				msgListener.onMessage(msg);
				// if ack mode is AUTO_ACK send ack
				if ((transacted == false)
						&& (acknowledgeMode == Session.AUTO_ACKNOWLEDGE)) {
					this.acknowledge(msg, false);
				}
				// decrement the message count as the current message is
				// delivered to the client.
				decrementMsgsBeingProcessed();
			}
			currentConsumer = null;
		} catch (JMSException e) {
			tracer
					.severe("Unexpected JMSException in msg.getJMSRedelivered. "
							+ "Please report to support@jms-vendor.example");
			tracer.throwing(Level.SEVERE, e);
			// The loop stops at the first JMSException with a single decrement; messages not yet
			// removed stay in msgQ and currentConsumer is cleared, so a later run treats them as
			// coming from no consumer.
			decrementMsgsBeingProcessed();
			currentConsumer = null;
		}
	}

	/**
	 * Creates the delivery thread at most once per session; taskQ must be assigned before this is
	 * called, since the thread runs it.
	 */
	public void startDeliveryThread() {
		if (deliveryThread == null) {
			deliveryThread = new Thread(taskQ);
			deliveryThread.start();
		}
	}

	protected abstract void addToDurableUnAckMessages(
			JMSConnectionConsumer currentConsumer, Message msg);

	public MessageListener getMessageListener()
			throws javax.jms.IllegalStateException {
		if (closed)
			throw new javax.jms.IllegalStateException("Closed");
		return msgListener;
	}

	public void setMessageListener(MessageListener listener)
			throws JMSClientException, javax.jms.IllegalStateException {
		if (closed) {
			throwIllegalStateException("Session closed. ");
		}
		if (listener == null) {
			throw new JMSClientException("listener can not be null. ");
		}
		// The connection is flagged before the listener is stored, so a session that has a
		// listener has always switched its connection to app-server mode.
		setForAppServer(true);
		msgListener = listener;
	}

	public void setForAppServer(boolean flag) {
		jmsConnection.setForAppServer(flag);
	}

	public int getAcknowledgeMode() throws javax.jms.IllegalStateException {
		if (closed)
			throw new javax.jms.IllegalStateException("Closed");
		return acknowledgeMode;
	}

	public int hashCode() {
		return sessionID.hashCode();
	}

	/**
	 * Sessions of the same runtime class with the same session ID are equal; hashCode uses the
	 * same ID, keeping both consistent.
	 */
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// Class names are compared, so two different subclasses never compare equal even with the
		// same session ID.
		if (!(this.getClass().getName().equals(obj.getClass().getName()))) {
			return false;
		}
		if (sessionID.equals(((JMSSession) obj).sessionID)) {
			return true;
		}
		return false;
	}

	public int getMaximumUnacknowledgedMessages() {
		return maximumUnacknowledgedMessages;
	}

	public HashSet getSelectors(Destination ds) {
		// Returns null when no selector set has been recorded for the destination.
		return (HashSet) selectors.get(ds);
	}

	public boolean isConnectionClosed() {
		return jmsConnection.isConnectionClosed();
	}

	// TemporaryDestinationManager implementation
	/**
	 * gets called when TempQueue.delete(Temporarydestination) method is
	 * invoked.
	 * 
	 * @param jds
	 */
	public void deleteTemporaryDestination(JMSDestination jds)
			throws JMSClientException, JMSServerException {
		jmsConnection.deleteTemporaryDestination(jds);
	}

	public int getAliveMessageConsumers() {
		return consumerCount;
	}

	protected Parser getParser() {
		return jmsConnection.getParser();
	}

	/**
	 * Checks the message against the selectors of this session's consumers
	 * on the client side only. Returns true for consumers with empty selector
	 * and message notifications
	 */
	public boolean accept(Message msg) {
		// A closed session accepts nothing, not even messages that every consumer would take.
		if (closed)
			return false;
		// for consumers with empty selector and message notification/ackn.
		if (isAllEmptySelectors)
			return true;
		// based on dest + selector
		Destination ds = null;
		try {
			// A message whose destination cannot be read is rejected rather than passed through.
			ds = msg.getJMSDestination();
		} catch (JMSException e) {
			return false;
		}

		LinkedList consumerList = (LinkedList) destinationVsConsumers.get(ds);
		// The consumer list is locked while iterating so adding or removing consumers cannot
		// change it mid-scan; the first consumer whose selector matches decides.
		synchronized (consumerList) {
			Iterator itr = consumerList.iterator();
			JMSMessageConsumer consumer;
			while (itr.hasNext()) {
				consumer = (JMSMessageConsumer) itr.next();
				if (consumer.accept(msg))
					return true;
			}
		}
		return false;
	}

	/**
	 * This method will check whether the specified client has sufficient
	 * rights to send the message to the specified destination.
	 * 
	 * @throws InvalidConnectionException
	 *             if the connection is not valid.
	 */
	public void checkSenderAccess(JMSDestination jmsDestination)
			throws JMSSecurityException, InvalidConnectionException {
		jmsConnection.checkSenderAccess(jmsDestination);
	}

	/**
	 * @param msgID
	 *            The messageID which is given by the client while sending
	 */
	public void handleUndeliveredMessages(String msgID) {
		jmsConnection.handleUndeliveredMessages(msgID);
	}

	void throwIllegalStateException(String msg)
			throws javax.jms.IllegalStateException {
		throw new javax.jms.IllegalStateException(msg);
	}

	public final JMSConnection getJMSConnection() {
		return jmsConnection;
	}

	public long getTimeDiffClientServer() {
		return jmsConnection.getTimeDiffClientServer();
	}

	protected String getClientID() {
		return (jmsConnection.getClientInfo().getClientID());
	}

	protected byte[] getClientIDAsBytes() {
		return (jmsConnection.getClientInfo().getClientIDAsBytes());
	}

	/**
	 * Each load replaces currentConsumer, so run() attributes every queued message to the consumer
	 * that loaded last.
	 */
	protected void loadMessage(Message msg, JMSConnectionConsumer connConsumer) {
		msgQ.add(msg);
		currentConsumer = connConsumer;
	}

	protected void loadMessage(List msgList, JMSConnectionConsumer connConsumer) {
		msgQ.addAll(msgList);
		currentConsumer = connConsumer;
	}

	/**
	 * clears this session's message queue and unacknowledged messages
	 */
	protected void unloadMessages() {
		// Dropping queued and unacknowledged messages together means nothing from this batch can
		// be acknowledged afterwards.
		msgQ.clear();
		unackMessageList.clear();
		currentConsumer = null;
	}

	/**
	 * If the current consumer is a Topic Consumer and it is Non Durable return
	 * null, for a durable consumer return its unacknowledged message, else
	 * return the last entry of the unacknowledged queue
	 * 
	 * @return Message
	 */
	protected Message getUnackMessage() {
		// if it is a nonDurable Topic Subscriber, return null
		if ((currentConsumer != null)
				&& (currentConsumer.getType() == "TopicType")
				&& (!currentConsumer.isDurable())) {
			return null;
		} else if ((currentConsumer != null) && (currentConsumer.isDurable())) {
			return getUnackDurMessage(currentConsumer.getName());
		} else {
			// Locks the list so the size check and getLast see the same contents.
			synchronized (unackMessageList) {
				if (unackMessageList.size() != 0)
					return (Message) unackMessageList.getLast();
			}
			return null;
		}
	}

	protected abstract Message getUnackDurMessage(String name);

	protected JMSConnectionConsumer getCurrentConnectionConsumer() {
		return currentConsumer;
	}

	protected abstract void addMessageToAcknowledgeQueue(
			JMSMessageConsumer consumer, Message msg);

	public abstract int matchSelectorStringCount(Destination ds,
			String selectorString);

	/* Methods implemented by sub classes* */

	protected abstract void receiveMessage(Message message,
			boolean openPersistenceTransaction)
			throws JMSMessageNotDelieveredException;

	protected abstract void receiveMessages(Destination destination,
			List messages, boolean transacted)
			throws JMSMessageNotDelieveredException;

	public abstract void setMaximumUnacknowledgedMessages(
			int maximumUnacknowledgedMessages);

	public abstract void acknowledge() throws JMSException;

	public abstract void acknowledge(Message message,
			boolean deleteNonDeliveryNotificationBits) throws JMSException;

	protected String getSessionID() {
		return sessionID;
	}

	protected byte[] getSessionIDAsBytes() {
		return b_sessionID;
	}

	protected int getProducerNo() {
		return producerNo;
	}

	protected SessionData getSessionData() {
		return sessionData;
	}

	protected void addProducerData(ProducerData producerData) {
		sessionData.addProducerData(producerData);
	}

	protected void addConsumerData(ConsumerData consumerData) {
		sessionData.addConsumerData(consumerData);
	}

	protected void removeProducerData(ProducerData producerData) {
		sessionData.removeProducerData(producerData);
	}

	protected void removeConsumerData(ConsumerData consumerData) {
		sessionData.removeConsumerData(consumerData);
	}

	public boolean isClosed() {
		return closed;
	}

	protected void incrementProducerNo() {
		producerNo++;
	}

	protected void incrementConsumerNo() {
		consumerNo++;
	}

	public void updateSessionData(SessionStatInfo sessionStatInfo) {
		List producerStatInfoList = sessionStatInfo.getProducerStatInfo();
		List consumerStatInfoList = sessionStatInfo.getConsumerStatInfo();
		String producerID = null;
		String consumerID = null;
		Iterator itr = producerStatInfoList.iterator();
		while (itr.hasNext()) {
			ProducerStatInfo producerStatInfo = (ProducerStatInfo) itr.next();
			producerID = producerStatInfo.getProducerID();
			JMSMessageProducer jmsProducer = (JMSMessageProducer) producerIDVsJMSProducer
					.get(producerID);

			// A producer whose statistics counting has started is registered in the session data,
			// otherwise it is removed; IDs unknown to this session are skipped.
			if (producerStatInfo.isMsgCountStarted()) {
				if (jmsProducer != null) {
					sessionData.addProducerData(jmsProducer.getProducerData());
				}
			} else {
				if (jmsProducer != null) {
					sessionData.removeProducerData(jmsProducer
							.getProducerData());
				}
			}
		}

		itr = consumerStatInfoList.iterator();
		while (itr.hasNext()) {
			ConsumerStatInfo consumerStatInfo = (ConsumerStatInfo) itr.next();
			consumerID = consumerStatInfo.getConsumerID();
			JMSMessageConsumer jmsConsumer = (JMSMessageConsumer) consumerIDVsJMSConsumer
					.get(consumerID);
			if (jmsConsumer != null) {
				// Consumers follow the same rule: any started statistic keeps its data registered,
				// none removes it.
				if (consumerStatInfo.isAnyStatStarted()) {
					sessionData.addConsumerData(jmsConsumer.getConsumerData());
				} else {
					sessionData.removeConsumerData(jmsConsumer
							.getConsumerData());
				}
			}
		}
	}

	public void decrementMsgsBeingProcessed() {
		jmsConnection.decrementMsgsBeingProcessed();
	}

	public abstract void rollback() throws JMSException;

	public abstract void recover() throws JMSException;

	public abstract void commit() throws JMSException;

	public abstract void close() throws JMSException;

	public boolean isEnableCompression() {
		return jmsConnection.isEnableCompression();
	}

	public long getMinCompressionSize() {
		return jmsConnection.getMinCompressionSize();
	}

	public long getDefaultTimeToLive() {
		return jmsConnection.getDefaultTimeToLive();
	}

	public int getDefaultDeliveryMode() {
		return jmsConnection.getDefaultDeliveryMode();
	}

	public int getDefaultPriority() {
		return jmsConnection.getDefaultPriority();
	}
}
