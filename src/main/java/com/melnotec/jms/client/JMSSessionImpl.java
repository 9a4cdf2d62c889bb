/*
 * Adapts an ActiveMQ session to the client's session. It creates wrapped producers, consumers and
 * destinations, and keeps the base class's ID maps, per-destination consumer lists and selector
 * sets in step as they open and close. Delivered messages are tracked until acknowledged in two
 * places: the base unacknowledged list and a per-durable-name table. Client acknowledge, commit,
 * rollback and recover all drain both through takeLoadedMessages. Commit and acknowledge confirm
 * the drained messages, while rollback and recover mark them redelivered and replay them through
 * the base delivery loop.
 */
package com.melnotec.jms.client;

import com.melnotec.jms.core.JMSDestination;
import com.melnotec.jms.message.JMSMessage;
import com.melnotec.jms.message.JMSMessageNotDelieveredException;

import java.util.*;

import javax.jms.*;
import javax.jms.Queue;

import org.apache.activemq.ActiveMQSession;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.filter.BooleanExpression;

/** The Melnotec JMS session, for queues and topics. */
public class JMSSessionImpl extends JMSSession implements QueueSession,
		TopicSession {

	private ActiveMQSession session;
	/**
	 * Maps a connection consumer's name to a LinkedList of its unacknowledged messages, oldest
	 * first; every access synchronizes on the table itself.
	 */
	private Hashtable durableUnackMessages = new Hashtable();
	private boolean running = false;
	/**
	 * Set by redeliverLoaded; run clears it before each pass and repeats the pass if it was set
	 * again meanwhile, while running tells redeliverLoaded that a pass is active.
	 */
	private boolean redeliver = false;

	JMSSessionImpl(JMSConnection jmsConnection, Session session,
			boolean transacted, int acknowledgeMode) {
		super(jmsConnection);
		this.session = (ActiveMQSession) session;
		this.transacted = transacted;
		// A transacted session always reports SESSION_TRANSACTED, and DUPS_OK becomes AUTO. For
		// example, (false, DUPS_OK_ACKNOWLEDGE) gives AUTO_ACKNOWLEDGE, and other values pass
		// through unchanged.
		this.acknowledgeMode = transacted ? Session.SESSION_TRANSACTED
				: (acknowledgeMode == Session.DUPS_OK_ACKNOWLEDGE ? Session.AUTO_ACKNOWLEDGE
						: acknowledgeMode);
		destinationVsConsumers = new Hashtable();
		taskQ = new TaskQueue();
	}

	private void checkClosed() throws javax.jms.IllegalStateException {
		if (closed)
			throwIllegalStateException("Session closed. ");
	}

	public MessageProducer createProducer(Destination destination)
			throws JMSException {
		checkClosed();
		ActiveMQDestination d = JMSDestination.unwrap(destination);
		// The counter is read before it is incremented, so session "S1" with producerNo 3 names
		// its producer "S1-P3".
		String producerID = sessionID + "-P" + producerNo;
		incrementProducerNo();
		JMSMessageProducer producer = new JMSMessageProducer(this, session
				.createProducer(d), JMSDestination.wrap(d), producerID);
		producerIDVsJMSProducer.put(producerID, producer);
		return producer;
	}

	public QueueSender createSender(Queue queue) throws JMSException {
		// The cast holds because createProducer returns a JMSMessageProducer, which implements
		// both QueueSender and TopicPublisher.
		return (QueueSender) createProducer(queue);
	}

	public TopicPublisher createPublisher(Topic topic) throws JMSException {
		return (TopicPublisher) createProducer(topic);
	}

	public MessageConsumer createConsumer(Destination destination)
			throws JMSException {
		return createConsumer(destination, null, false, null);
	}

	public MessageConsumer createConsumer(Destination destination,
			String messageSelector) throws JMSException {
		return createConsumer(destination, messageSelector, false, null);
	}

	public MessageConsumer createConsumer(Destination destination,
			String messageSelector, boolean noLocal) throws JMSException {
		return createConsumer(destination, messageSelector, noLocal, null);
	}

	public QueueReceiver createReceiver(Queue queue) throws JMSException {
		return createConsumer(queue, null, false, null);
	}

	public QueueReceiver createReceiver(Queue queue, String messageSelector)
			throws JMSException {
		return createConsumer(queue, messageSelector, false, null);
	}

	public TopicSubscriber createSubscriber(Topic topic) throws JMSException {
		return createConsumer(topic, null, false, null);
	}

	public TopicSubscriber createSubscriber(Topic topic,
			String messageSelector, boolean noLocal) throws JMSException {
		return createConsumer(topic, messageSelector, noLocal, null);
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name)
			throws JMSException {
		return createConsumer(topic, null, false, name);
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name,
			String messageSelector, boolean noLocal) throws JMSException {
		return createConsumer(topic, messageSelector, noLocal, name);
	}

	/**
	 * Every consumer factory ends here; a non-null durableName makes a durable subscription, so d
	 * must then be a topic.
	 */
	private JMSMessageConsumer createConsumer(Destination destination,
			String messageSelector, boolean noLocal, String durableName)
			throws JMSException {
		checkClosed();
		ActiveMQDestination d = JMSDestination.unwrap(destination);
		BooleanExpression expression = getParser().parse(messageSelector);
		MessageConsumer consumer = durableName == null ? session
				.createConsumer(d, messageSelector, noLocal) : session
				.createDurableSubscriber((Topic) d, durableName,
						messageSelector, noLocal);
		String consumerID = sessionID + "-C" + consumerNo;
		incrementConsumerNo();
		// The wrapped destination keys both destinationVsConsumers and selectors. Since
		// JMSDestination equality follows the ActiveMQ destination, consumers on the same
		// destination share one list.
		Destination key = JMSDestination.wrap(d);
		JMSMessageConsumer jmsConsumer = new JMSMessageConsumer(this,
				consumer, key, messageSelector, expression, noLocal, consumerID);
		consumerIDVsJMSConsumer.put(consumerID, jmsConsumer);
		LinkedList consumerList = (LinkedList) destinationVsConsumers.get(key);
		if (consumerList == null)
			destinationVsConsumers.put(key, consumerList = new LinkedList());
		synchronized (consumerList) {
			consumerList.add(jmsConsumer);
		}
		HashSet selectorSet = getSelectors(key);
		if (selectorSet == null)
			selectors.put(key, selectorSet = new HashSet());
		// Only a selector that parsed to an expression is recorded, and recording one clears
		// isAllEmptySelectors.
		if (expression != null) {
			selectorSet.add(messageSelector);
			isAllEmptySelectors = false;
		}
		consumerCount++;
		return jmsConsumer;
	}

	/**
	 * Reverses createConsumer's bookkeeping. Because the consumer leaves the list before the
	 * count, its selector is dropped only when no other consumer uses it. For example, with two
	 * consumers on "x > 1", closing the first keeps the selector and closing the second removes
	 * it.
	 */
	void consumerClosed(JMSMessageConsumer consumer, String consumerID) {
		consumerIDVsJMSConsumer.remove(consumerID);
		removeConsumerData(consumer.getConsumerData());
		Destination key = consumer.getDestination();
		LinkedList consumerList = (LinkedList) destinationVsConsumers.get(key);
		synchronized (consumerList) {
			consumerList.remove(consumer);
		}
		consumerCount--;
		String selector = consumer.getMessageSelector();
		if (selector != null && matchSelectorStringCount(key, selector) == 0)
			getSelectors(key).remove(selector);
	}

	/**
	 * Counts exact string matches among the consumers on ds; an unknown destination gives 0, and
	 * null selectors are never counted.
	 */
	public int matchSelectorStringCount(Destination ds, String selectorString) {
		LinkedList consumerList = (LinkedList) destinationVsConsumers.get(ds);
		int count = 0;
		if (consumerList == null)
			return 0;
		synchronized (consumerList) {
			Iterator itr = consumerList.iterator();
			while (itr.hasNext()) {
				String selector = ((JMSMessageConsumer) itr.next())
						.getMessageSelector();
				if (selector != null && selector.equals(selectorString))
					count++;
			}
		}
		return count;
	}

	public void unsubscribe(String name) throws JMSException {
		checkClosed();
		session.unsubscribe(name);
	}

	public QueueBrowser createBrowser(Queue queue) throws JMSException {
		return createBrowser(queue, null);
	}

	public QueueBrowser createBrowser(Queue queue, String messageSelector)
			throws JMSException {
		checkClosed();
		return session.createBrowser((Queue) JMSDestination.unwrap(queue),
				messageSelector);
	}

	public Queue createQueue(String queueName) throws JMSException {
		checkClosed();
		return (Queue) JMSDestination.wrap((ActiveMQDestination) session
				.createQueue(queueName));
	}

	public Topic createTopic(String topicName) throws JMSException {
		checkClosed();
		return (Topic) JMSDestination.wrap((ActiveMQDestination) session
				.createTopic(topicName));
	}

	public TemporaryQueue createTemporaryQueue() throws JMSException {
		checkClosed();
		return (TemporaryQueue) JMSDestination.wrap(
				(ActiveMQDestination) session.createTemporaryQueue(), this);
	}

	public TemporaryTopic createTemporaryTopic() throws JMSException {
		checkClosed();
		return (TemporaryTopic) JMSDestination.wrap(
				(ActiveMQDestination) session.createTemporaryTopic(), this);
	}

	/**
	 * Runs for every message a consumer takes; under CLIENT_ACKNOWLEDGE it also attaches this
	 * session to the message.
	 */
	protected void addMessageToAcknowledgeQueue(JMSMessageConsumer consumer,
			Message msg) {
		consumer.getConsumerData().incrementMsgCount();
		if (acknowledgeMode == Session.CLIENT_ACKNOWLEDGE)
			((JMSMessage) msg).setJMSAcknowledgable(this);
	}

	protected void addToDurableUnAckMessages(
			JMSConnectionConsumer currentConsumer, Message msg) {
		synchronized (durableUnackMessages) {
			LinkedList list = (LinkedList) durableUnackMessages
					.get(currentConsumer.getName());
			if (list == null)
				durableUnackMessages.put(currentConsumer.getName(),
						list = new LinkedList());
			list.addLast(msg);
		}
	}

	protected Message getUnackDurMessage(String name) {
		synchronized (durableUnackMessages) {
			LinkedList list = (LinkedList) durableUnackMessages.get(name);
			return list == null || list.isEmpty() ? null : (Message) list
					.getLast();
		}
	}

	/**
	 * Moves the durable lists first, then unackMessageList, into one new list and empties each
	 * source, taking the two locks one after the other.
	 */
	private List takeLoadedMessages() {
		List list = new ArrayList();
		synchronized (durableUnackMessages) {
			Iterator itr = durableUnackMessages.values().iterator();
			while (itr.hasNext()) {
				LinkedList durableList = (LinkedList) itr.next();
				list.addAll(durableList);
				durableList.clear();
			}
		}
		synchronized (unackMessageList) {
			list.addAll(unackMessageList);
			unackMessageList.clear();
		}
		return list;
	}

	/**
	 * Acknowledges one message in ActiveMQ and stops tracking it in both places; the boolean is
	 * not read here.
	 */
	public void acknowledge(Message message,
			boolean deleteNonDeliveryNotificationBits) throws JMSException {
		checkClosed();
		((JMSMessage) message).getActiveMQMessage().acknowledge();
		synchronized (unackMessageList) {
			unackMessageList.remove(message);
		}
		synchronized (durableUnackMessages) {
			Iterator itr = durableUnackMessages.values().iterator();
			while (itr.hasNext())
				((LinkedList) itr.next()).remove(message);
		}
	}

	public void acknowledge() throws JMSException {
		checkClosed();
		// Outside CLIENT_ACKNOWLEDGE this returns without effect; otherwise each tracked message
		// is acknowledged before the ActiveMQ session's own acknowledge.
		if (acknowledgeMode != Session.CLIENT_ACKNOWLEDGE)
			return;
		acknowledgeLoaded();
		session.acknowledge();
	}

	private void acknowledgeLoaded() throws JMSException {
		Iterator itr = takeLoadedMessages().iterator();
		while (itr.hasNext())
			((JMSMessage) itr.next()).getActiveMQMessage().acknowledge();
	}

	public void commit() throws JMSException {
		checkClosed();
		if (!transacted)
			throwIllegalStateException("Session not transacted. ");
		// The ActiveMQ commit runs first, so tracked messages are acknowledged and forgotten only
		// if it succeeds.
		session.commit();
		acknowledgeLoaded();
	}

	public void rollback() throws JMSException {
		checkClosed();
		if (!transacted)
			throwIllegalStateException("Session not transacted. ");
		// Listener consumers are queued again so that messages ActiveMQ redelivers get drained;
		// then the session's own tracked messages are replayed.
		session.rollback();
		wakeListeners();
		redeliverLoaded();
	}

	public void recover() throws JMSException {
		checkClosed();
		if (transacted)
			throwIllegalStateException("Session transacted. ");
		session.recover();
		wakeListeners();
		redeliverLoaded();
	}

	/**
	 * TaskQueue skips duplicates, and deliverAvailable returns at once for a consumer without a
	 * listener.
	 */
	void wakeListeners() {
		synchronized (consumerIDVsJMSConsumer) {
			Iterator itr = consumerIDVsJMSConsumer.values().iterator();
			while (itr.hasNext())
				taskQ.add((JMSMessageConsumer) itr.next());
		}
	}

	/**
	 * Each replayed message is flagged redelivered and counted as in process on the connection
	 * before it is loaded for the current connection consumer. If run is already executing,
	 * redeliver makes it take another pass; otherwise run is called here on the calling thread.
	 */
	private void redeliverLoaded() throws JMSException {
		List list = takeLoadedMessages();
		if (list.isEmpty())
			return;
		Iterator itr = list.iterator();
		while (itr.hasNext()) {
			((JMSMessage) itr.next()).setJMSRedelivered(true);
			jmsConnection.incrementMsgsBeingProcessed();
		}
		loadMessage(list, getCurrentConnectionConsumer());
		redeliver = true;
		if (!running)
			run();
	}

	public void run() {
		running = true;
		try {
			do {
				redeliver = false;
				super.run();
			} while (redeliver);
		} finally {
			running = false;
		}
	}

	protected void receiveMessage(Message message,
			boolean openPersistenceTransaction)
			throws JMSMessageNotDelieveredException {
		// Without a session-level listener the message is refused; the persistence flag is not
		// read here.
		if (msgListener == null)
			throw new JMSMessageNotDelieveredException(sessionID
					+ " has no message listener. ");
		loadMessage(message, getCurrentConnectionConsumer());
	}

	protected void receiveMessages(Destination destination, List messages,
			boolean transacted) throws JMSMessageNotDelieveredException {
		// Messages are loaded in list order, and the first refusal throws and leaves the rest
		// unloaded.
		Iterator itr = messages.iterator();
		while (itr.hasNext())
			receiveMessage((Message) itr.next(), transacted);
	}

	public void setMaximumUnacknowledgedMessages(
			int maximumUnacknowledgedMessages) {
		this.maximumUnacknowledgedMessages = maximumUnacknowledgedMessages;
	}

	public void close() throws JMSException {
		if (closed)
			return;
		closed = true;
		// Stopping the task queue first means the delivery thread takes no further consumer; then
		// unloadMessages runs, the connection forgets this session, and the ActiveMQ session
		// closes.
		taskQ.stop();
		unloadMessages();
		jmsConnection.sessions.remove(this);
		session.close();
	}
}
