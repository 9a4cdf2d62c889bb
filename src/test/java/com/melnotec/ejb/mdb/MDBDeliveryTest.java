/*
 * Deploys one jar whose Bean class serves both as the stateless Sender session bean and as the
 * Recorder message-driven bean, then checks that messages sent by the sender reach the MDB exactly
 * once, that stop halts delivery, and that a message queued while stopped arrives after start. The
 * got list, record, await and assertAllOnce come from ServerSessionPoolFactoryTest by static
 * import, so record's 100 ms delay also applies here.
 */
package com.melnotec.ejb.mdb;

import static com.melnotec.ejb.mdb.ServerSessionPoolFactoryTest.*;
import static org.junit.Assert.*;

import com.melnotec.j2ee.deploy.TestJars;
import com.melnotec.jms.client.JMSConnection;
import com.melnotec.services.framework.kernel.TestServer;

import java.io.File;
import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.InitialContext;

import org.junit.Test;

public class MDBDeliveryTest {

	public interface Sender extends EJBObject {
		void send(String text) throws RemoteException;
	}

	public interface SenderHome extends EJBHome {
		Sender create() throws CreateException, RemoteException;
	}

	/** the sender (a stateless bean) and the recorder (an MDB) */
	public static class Bean implements SessionBean, MessageDrivenBean, MessageListener {
		/**
		 * Reaches the queue through the bean's resource refs, resolving the queue's name and
		 * passing it to the shared send.
		 */
		public void send(String text) throws Exception {
			InitialContext ctx = new InitialContext();
			MDBDeliveryTest.send(((QueueConnectionFactory) ctx.lookup("java:comp/env/jms/QCF")).createQueueConnection(),
					((Queue) ctx.lookup("java:comp/env/queue/Recorder")).getQueueName(), text);
		}

		public void onMessage(Message m) {
			record(m, true);
		}

		public void ejbCreate() {
		}

		public void setSessionContext(SessionContext c) {
		}

		public void setMessageDrivenContext(MessageDrivenContext c) {
			c.getCallerPrincipal();
		}

		public void ejbRemove() {
		}

		public void ejbActivate() {
		}

		public void ejbPassivate() {
		}
	}

	/**
	 * Each call opens its own session on the given connection and closes the connection in
	 * finally, which also closes that session.
	 */
	static void send(QueueConnection c, String queue, String text) throws Exception {
		try {
			QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			s.createSender(s.createQueue(queue)).send(s.createTextMessage(text));
		} finally {
			c.close();
		}
	}

	@Test
	public void senderBeanReachesMDBExactlyOnceAndStopStopsDelivery() throws Exception {
		TestServer server = new TestServer();
		try {
			// Replacing the closing session tag puts the resource refs inside the Sender's session
			// element; refs ends with its own closing tag.
			String refs = "<resource-ref><res-ref-name>jms/QCF</res-ref-name><res-type>javax.jms.QueueConnectionFactory</res-type>"
					+ "<res-auth>Container</res-auth></resource-ref><resource-env-ref><resource-env-ref-name>queue/Recorder"
					+ "</resource-env-ref-name><resource-env-ref-type>javax.jms.Queue</resource-env-ref-type></resource-env-ref></session>";
			String mdb = "<message-driven><ejb-name>Recorder</ejb-name><ejb-class>" + Bean.class.getName()
					+ "</ejb-class><transaction-type>Container</transaction-type><message-driven-destination>"
					+ "<destination-type>javax.jms.Queue</destination-type></message-driven-destination></message-driven>";
			File jar = TestJars.jar(new File(server.nodeDir(), "mdb.jar"), new Class[] { MDBDeliveryTest.class },
					new String[] { "META-INF/ejb-jar.xml", TestJars.ejbJarXml(TestJars.EJB20,
							TestJars.stateless("Sender", SenderHome.class, Sender.class, Bean.class).replaceAll("</session>", refs) + mdb) });
			assertEquals("OK", server.run("deploy " + jar).trim());
			Sender sender = ((SenderHome) new InitialContext().lookup("Sender")).create();
			for (int i = 0; i < 5; i++)
				sender.send("m" + i);
			// Each of the five sends must reach the MDB exactly once.
			assertAllOnce(await(5), 5);
			assertTrue(server.run("ejbstatus").indexOf("MDB STATUS") >= 0);

			assertEquals("OK", server.run("stop mdb.jar").trim());
			// Cleared after stop, so only deliveries from now on count.
			got.clear();
			// the Melnotec JMS client reaches the MDB too
			send(new JMSConnection("melnotec"), "queue/Recorder", "late");
			// await waits up to 5 s; an empty list shows nothing was delivered while stopped.
			assertEquals(0, await(1).size());
			assertEquals("OK", server.run("start mdb.jar").trim());
			// After start the queued "late" message is delivered, and only once.
			assertEquals("[late]", await(1).toString());
		} finally {
			server.shutdown();
		}
	}
}
