/*
 * Runs ServerSessionPoolFactory against an in-VM, non-persistent ActiveMQ broker: a connection
 * consumer whose pool is built with size 3 gets six messages, and each must reach a listener
 * exactly once, for a listener with a Session constructor and one with a default constructor,
 * while a class that is not a MessageListener is refused. got, record, await and assertAllOnce are
 * shared with MDBDeliveryTest. connect swaps in an empty context loader before each test, and
 * close restores the test class's loader.
 */
package com.melnotec.ejb.mdb;

import static org.junit.Assert.*;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServerSessionPoolFactoryTest {

	/**
	 * Guarded by its own monitor; record adds to it and notifies, await waits on it.
	 */
	static List got = new ArrayList();

	public static class SessionListener implements MessageListener {
		Session session;

		public SessionListener(Session session) {
			this.session = session;
		}

		public void onMessage(Message m) {
			record(m, session != null);
		}
	}

	public static class PlainListener implements MessageListener {
		public void onMessage(Message m) {
			record(m, true);
		}
	}

	static void record(Message m, boolean ok) {
		try {
			Thread.sleep(100); // holds the session, so that the pool grows
		} catch (InterruptedException e) {
		}
		synchronized (got) {
			try {
				// A SessionListener built without a session records "no session", which fails the
				// exact-once check.
				got.add(ok ? ((TextMessage) m).getText() : "no session");
			} catch (Exception e) {
				got.add(e.toString());
			}
			got.notifyAll();
		}
	}

	private QueueConnection con;

	@Before
	public void connect() throws Exception {
		got.clear();
		// the JMS threads that grow the pools cannot see the listener classes
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[0], null));
		con = new ActiveMQConnectionFactory("vm://ssptest?broker.persistent=false&broker.useJmx=false").createQueueConnection();
	}

	@After
	public void close() throws Exception {
		con.close();
		Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
	}

	private void deliver(Class listener, String queueName) throws Exception {
		Queue queue = con.createQueueSession(false, Session.AUTO_ACKNOWLEDGE).createQueue(queueName);
		// The pool is created while the listener's own loader is the context loader.
		Thread.currentThread().setContextClassLoader(listener.getClassLoader());
		con.createConnectionConsumer(queue, null,
				new ServerSessionPoolFactory().getServerSessionPool(con, 3, false, Session.AUTO_ACKNOWLEDGE, listener.getName()), 6);
		con.start();
		Session s = con.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageProducer p = s.createProducer(queue);
		for (int i = 0; i < 6; i++)
			p.send(s.createTextMessage("m" + i));
		assertAllOnce(await(6), 6);
	}

	/** the messages got once at least n came (or 5 s passed) and no more came in 300 ms */
	static List await(int n) throws Exception {
		synchronized (got) {
			// Waits on got, releasing its lock so record can add, for up to 5 s; the later 300 ms
			// sleep lets duplicates arrive before the copy is taken.
			long end = System.currentTimeMillis() + 5000;
			while (got.size() < n && System.currentTimeMillis() < end)
				got.wait(100);
		}
		Thread.sleep(300);
		return new ArrayList(got);
	}

	static void assertAllOnce(List l, int n) {
		// The list text is the failure message, showing what arrived.
		assertEquals(l.toString(), n, l.size());
		for (int i = 0; i < n; i++)
			assertTrue(l.toString(), l.contains("m" + i));
	}

	@Test
	public void listenerWithSessionConstructor() throws Exception {
		deliver(SessionListener.class, "q1");
	}

	@Test
	public void listenerWithDefaultConstructor() throws Exception {
		deliver(PlainListener.class, "q2");
	}

	@Test
	public void nonListenerRefused() {
		try {
			new ServerSessionPoolFactory().getServerSessionPool(con, 3, false, Session.AUTO_ACKNOWLEDGE, String.class.getName());
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("MessageListener") >= 0);
		}
	}
}
