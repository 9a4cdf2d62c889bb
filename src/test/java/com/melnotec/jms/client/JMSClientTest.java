/*
 * Tests the JMS client classes: message bodies, acknowledge modes, recover, transactions,
 * selectors, durable subscribers, calls on a closed session, connection consumers backed by a
 * server session pool, and a plain ActiveMQ consumer on the same broker. open builds a
 * JMSConnection from "jmstest" and "c1", an auto-acknowledge session and queue q, then starts
 * delivery; close closes the connection after each test. Listener tests record message texts in
 * the shared static list got. Recorder fills it, waitFor polls it, and open clears it first.
 */
package com.melnotec.jms.client;

import static org.junit.Assert.*;

import com.melnotec.ejb.mdb.ServerSessionPoolFactory;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jms.*;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JMSClientTest {

	/**
	 * The list is static and synchronized because listeners run on delivery threads, and the pool
	 * builds Recorder from its class name, so no instance can be handed a field.
	 */
	public static List got = Collections.synchronizedList(new ArrayList());

	/** the connection consumer's listener class: acknowledges texts "ack..." */
	public static class Recorder implements MessageListener {
		public void onMessage(Message m) {
			try {
				got.add(((TextMessage) m).getText());
				// Texts starting with "ack" and redelivered messages are acknowledged; under
				// client acknowledge the rest stay unacknowledged and come back after recover or
				// close.
				if (((TextMessage) m).getText().startsWith("ack") || m.getJMSRedelivered())
					m.acknowledge();
			} catch (JMSException e) {
				// onMessage cannot throw checked exceptions, so the JMSException is wrapped.
				throw new RuntimeException(e);
			}
		}
	}

	JMSConnection con;
	Session s;
	Queue q;

	@Before
	public void open() throws Exception {
		got.clear();
		con = new JMSConnection("jmstest", "c1");
		s = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
		q = s.createQueue("q");
		con.start();
	}

	@After
	public void close() throws Exception {
		con.close();
	}

	static void waitFor(int n) throws Exception {
		// Polls up to 100 times at 50 ms intervals, about 5 seconds, then asserts the exact count,
		// so an extra delivery also fails the test.
		for (int i = 0; i < 100 && got.size() < n; i++)
			Thread.sleep(50);
		assertEquals(n, got.size());
	}

	@Test
	public void readmeExample() throws Exception {
		JMSConnection connection = new JMSConnection("melnotec");
		try {
			QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			Queue queue = session.createQueue("orders");
			// The message is sent before the receiver exists and before start, so it waits in the
			// queue.
			session.createSender(queue).send(session.createTextMessage("hello"));
			QueueReceiver receiver = session.createReceiver(queue);
			// Receives deliver nothing until the connection is started.
			connection.start();
			TextMessage msg = (TextMessage) receiver.receive(5000);
			assertEquals("hello", msg.getText());
		} finally {
			connection.close();
		}
	}

	@Test
	public void bodiesTravelAndArriveReadOnly() throws Exception {
		MessageProducer p = s.createProducer(q);
		MapMessage map = s.createMapMessage();
		map.setInt("n", 3);
		p.send(map);
		BytesMessage bytes = s.createBytesMessage();
		bytes.writeUTF("b");
		p.send(bytes);
		StreamMessage stream = s.createStreamMessage();
		stream.writeLong(9);
		p.send(stream);
		// StringBuffer is Serializable, so it can travel as an object body.
		p.send(s.createObjectMessage(new StringBuffer("o")));
		MessageConsumer c = s.createConsumer(q);
		assertEquals(3, ((MapMessage) c.receive(5000)).getInt("n"));
		assertEquals("b", ((BytesMessage) c.receive(5000)).readUTF());
		assertEquals(9, ((StreamMessage) c.receive(5000)).readLong());
		ObjectMessage o = (ObjectMessage) c.receive(5000);
		assertEquals("o", o.getObject().toString());
		// A received message is read-only: both setting its body and setting a property throw
		// MessageNotWriteableException.
		try { o.setObject("x"); fail(); } catch (MessageNotWriteableException e) { }
		try { o.setIntProperty("x", 1); fail(); } catch (MessageNotWriteableException e) { }
	}

	@Test
	public void clientAcknowledgeListenerAndRecover() throws Exception {
		Session cs = con.createSession(false, Session.CLIENT_ACKNOWLEDGE);
		cs.createConsumer(q).setMessageListener(new Recorder());
		// "keep" neither starts with "ack" nor is redelivered at first, so it stays
		// unacknowledged; recover redelivers it, and Recorder then acknowledges it, giving 2
		// entries.
		s.createProducer(q).send(s.createTextMessage("keep"));
		waitFor(1);
		cs.recover();
		waitFor(2);
		cs.close();
		// After the client-acknowledge session closes, nothing is left in the queue.
		assertNull(s.createConsumer(q).receive(300));
	}

	@Test
	public void transactedRollbackRedeliversCommitDoesNot() throws Exception {
		Session ts = con.createSession(true, Session.SESSION_TRANSACTED);
		s.createProducer(q).send(s.createTextMessage("t"));
		MessageConsumer c = ts.createConsumer(q);
		assertFalse(c.receive(5000).getJMSRedelivered());
		ts.rollback();
		// Rollback redelivers the message with its redelivered flag set; commit then consumes it
		// for good.
		assertTrue(c.receive(5000).getJMSRedelivered());
		ts.commit();
		ts.close();
		assertNull(s.createConsumer(q).receive(300));
	}

	@Test
	public void selectorsFilter() throws Exception {
		// The cast reaches accept and matchSelectorStringCount.
		JMSSession ss = (JMSSession) s;
		MessageConsumer red = s.createConsumer(q, "color = 'red'");
		MessageProducer p = s.createProducer(q);
		Message blue = s.createTextMessage("blue");
		blue.setStringProperty("color", "blue");
		p.send(blue);
		Message m = s.createTextMessage("red");
		m.setStringProperty("color", "red");
		p.send(m);
		Message received = red.receive(5000);
		assertEquals("red", ((TextMessage) received).getText());
		// The blue message stays in the queue, so the red-only consumer gets nothing more.
		assertNull(red.receive(200));
		// accept returns true for the red message and false for the blue one; the count check
		// expects 1 for the one consumer on q built with that selector.
		assertTrue(ss.accept(received));
		assertFalse(ss.accept(blue));
		assertEquals(1, ss.matchSelectorStringCount(q, "color = 'red'"));
	}

	@Test
	public void durableSubscriberGetsWhatWasPublishedWhileClosed() throws Exception {
		Topic t = s.createTopic("t");
		// Creating and closing the subscriber registers subscription "sub", so a message published
		// while it is closed is kept for it.
		s.createDurableSubscriber(t, "sub").close();
		s.createProducer(t).send(s.createTextMessage("while closed"));
		TopicSubscriber sub = s.createDurableSubscriber(t, "sub");
		assertEquals("while closed", ((TextMessage) sub.receive(5000)).getText());
	}

	@Test
	public void closedSessionRefusesCalls() throws Exception {
		s.close();
		String[] calls = { "createTextMessage", "createMapMessage", "createBytesMessage",
				"createStreamMessage", "createObjectMessage", "createMessage", "getTransacted",
				"getAcknowledgeMode", "getMessageListener", "commit", "rollback", "recover",
				"acknowledge", "createTemporaryQueue", "createTemporaryTopic" };
		for (int i = 0; i < calls.length; i++) {
			try {
				// Reflection wraps the thrown exception in InvocationTargetException, so its cause
				// is checked; each listed method takes no arguments.
				s.getClass().getMethod(calls[i], new Class[0]).invoke(s, new Object[0]);
				fail(calls[i]);
			} catch (InvocationTargetException e) {
				assertTrue(calls[i], e.getCause() instanceof javax.jms.IllegalStateException);
			}
		}
		// Methods that take arguments are called directly after the session is closed.
		try { s.createConsumer(q); fail(); } catch (javax.jms.IllegalStateException e) { }
		try { s.createProducer(q); fail(); } catch (javax.jms.IllegalStateException e) { }
		try { s.createQueue("x"); fail(); } catch (javax.jms.IllegalStateException e) { }
	}

	@Test
	public void connectionConsumerRunsPoolSessionsByAcknowledgeMode() throws Exception {
		ServerSessionPoolFactory factory = new ServerSessionPoolFactory();
		ConnectionConsumer cc = con.createConnectionConsumer(q, null, factory.getServerSessionPool(
				con, 3, false, Session.AUTO_ACKNOWLEDGE, Recorder.class.getName()), 1);
		MessageProducer p = s.createProducer(q);
		for (int i = 0; i < 3; i++)
			p.send(s.createTextMessage("auto" + i));
		waitFor(3);
		cc.close();
		// The client-acknowledge pool acknowledges "ack" but not "keep", and waitFor(5) counts the
		// 3 earlier texts plus these 2.
		cc = con.createConnectionConsumer(q, null, factory.getServerSessionPool(
				con, 3, false, Session.CLIENT_ACKNOWLEDGE, Recorder.class.getName()), 1);
		p.send(s.createTextMessage("ack"));
		p.send(s.createTextMessage("keep"));
		waitFor(5);
		cc.close();
		// Closing the consumer returns the unacknowledged "keep" to the queue, flagged as
		// redelivered.
		Message back = s.createConsumer(q).receive(5000);
		assertEquals("keep", ((TextMessage) back).getText());
		assertTrue(back.getJMSRedelivered());
	}

	@Test
	public void plainActiveMQConsumerGetsClientMessage() throws Exception {
		// A plain ActiveMQ connection to the same in-VM broker, with persistence off, reads queue
		// q, which shows that messages sent by the client classes are readable by the broker's own
		// consumers.
		Connection plain = new ActiveMQConnectionFactory("vm://jmstest?broker.persistent=false").createConnection();
		try {
			plain.start();
			MessageConsumer c = plain.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(
					new org.apache.activemq.command.ActiveMQQueue("q"));
			s.createProducer(q).send(s.createTextMessage("to activemq"));
			assertEquals("to activemq", ((TextMessage) c.receive(5000)).getText());
		} finally {
			plain.close();
		}
	}
}
