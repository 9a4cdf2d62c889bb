/*
 * Boots test nodes with clustering on and checks the cluster side of the EJB service: the internal
 * bindings made at a clustered start, moving a stateful session's saved state from a
 * database-backed node to a memory-backed node through a SessionArchive, the forgetting of expired
 * and removed entries by the in-memory persistence manager, and the LockServer blocking a second
 * lock on the same key. Each node is booted and shut down inside its own test.
 */
package com.melnotec.ejb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melnotec.j2ee.deploy.MelnotecDeployService;
import com.melnotec.j2ee.deploy.TestJars;
import com.melnotec.services.cluster.spi.ClusterService;
import com.melnotec.services.framework.kernel.TestServer;
import com.melnotec.services.naming.spi.NamingService;
import com.melnotec.util.cluster.SessionArchive;

import java.io.File;
import java.util.Properties;

import javax.ejb.Handle;
import javax.naming.InitialContext;

import org.junit.Test;

public class ClusteredNodeTest {

	/**
	 * Each node deploys tally.jar with one stateful bean, Tally, whose home, remote and bean names
	 * are built from Counter's class name; the test fails unless deploy answers OK.
	 */
	private static TestServer boot(String persistenceType) throws Exception {
		Properties p = new Properties();
		p.setProperty("cluster", "true");
		p.setProperty("ClusterService.ejbPersistenceType", persistenceType);
		TestServer s = new TestServer(p);
		String c = Counter.class.getName();
		File f = TestJars.jar(new File(s.nodeDir(), "tally.jar"), new Class[] { CounterHome.class, Counter.class,
				CounterBean.class }, new String[] { "META-INF/ejb-jar.xml", TestJars.ejbJarXml(TestJars.EJB20,
				"<session><ejb-name>Tally</ejb-name><home>" + c + "Home</home><remote>" + c + "</remote><ejb-class>" + c
						+ "Bean</ejb-class><session-type>Stateful</session-type></session>") });
		assertEquals("OK", s.run("deploy " + f).trim());
		return s;
	}

	private static Object get(TestServer s, String service) {
		return s.kernel().getServiceContext().getService(service);
	}

	/**
	 * Internal objects are bound under the _MelnotecInternalBindings context of the node's naming
	 * service.
	 */
	private static Object internal(TestServer s, String name) throws Exception {
		return ((NamingService) get(s, "NamingService")).lookup("_MelnotecInternalBindings/" + name);
	}

	@Test
	public void clusteredStartBindsLockServerAndPersistenceManager() throws Exception {
		TestServer s = boot("memory");
		try {
			assertTrue(internal(s, "_MelnotecLockServer") instanceof LockServer);
			assertTrue(internal(s, "_SessionPersistenceManager") instanceof InMemorySessionPersistenceManager);
			// The node holds tally.jar only, under the EJB archives directory.
			assertEquals("[EJB archives/tally.jar]", ((MelnotecDeployService) get(s, "DeployService"))
					.getDeployedAppDirs().toString());
		} finally {
			s.shutdown();
		}
	}

	/** a stateful session kept in a database node's H2 file is exported, imported on a memory node and called there */
	@Test
	public void statefulSessionMovesFromDatabaseNodeToMemoryNode() throws Exception {
		TestServer a = boot("database");
		SessionArchive archive;
		final Handle handle;
		try {
			Counter tally = ((CounterHome) new InitialContext().lookup("Tally")).create();
			tally.add(5);
			// After one call the session is persisted, so the archive taken next holds exactly one
			// state.
			assertTrue(a.run("ejbstats tally.jar").contains("Persisted sessions: 1"));
			handle = tally.getHandle();
			// The archive is taken before node a shuts down, so the state survives into node b.
			archive = ((EJBContainer) get(a, "EJBService")).getSessionArchive();
			assertEquals(1, archive.getStates().size());
			String key = (String) archive.getStates().keySet().iterator().next();
			// Reads the same key straight from the database manager, proving the state was written
			// there and not only kept in memory.
			assertNotNull(new DBSessionPersistenceManager(((ClusterService) get(a, "ClusterService"))
					.getSessionPersistenceDataForEJBCluster(), null, a.kernel().getServiceContext()).load(key));
		} finally {
			a.shutdown();
		}
		TestServer b = boot("memory");
		try {
			((EJBContainer) get(b, "EJBService")).setSessionArchive(archive);
			// Two add(1) calls race on the restored session, one here and one on the main thread;
			// CounterBean's slow readObject widens the overlap, and since this thread swallows
			// exceptions a lost call shows only as a wrong total.
			Thread t = new Thread() {
				public void run() {
					try {
						((Counter) handle.getEJBObject()).add(1);
					} catch (Exception e) {
					}
				}
			};
			t.start();
			((Counter) handle.getEJBObject()).add(1);
			t.join();
			// 5 from node a plus the two racing adds gives 7; add(0) reads the total without
			// changing it.
			assertEquals(7, ((Counter) handle.getEJBObject()).add(0));
			assertEquals("OK", b.run("undeploy tally.jar").trim());
			// Undeploy must leave no persisted sessions behind.
			assertEquals(0, ((SessionPersistenceManager) internal(b, "_SessionPersistenceManager")).size());
		} finally {
			b.shutdown();
		}
	}

	@Test
	public void expiredAndRemovedSessionsAreForgotten() throws Exception {
		InMemorySessionPersistenceManager m = new InMemorySessionPersistenceManager(null, null);
		// An expiry one millisecond in the past makes load return null.
		m.store("Cart;1", new byte[] { 1 }, System.currentTimeMillis() - 1);
		m.handleSessionBeanStateChange("Cart;2", new byte[] { 2 }, 0, 1);
		m.store("Carts;1", new byte[] { 3 }, Long.MAX_VALUE);
		assertNull(m.load("Cart;1"));
		assertArrayEquals(new byte[] { 2 }, m.load("Cart;2"));
		// A null state for Cart;2 removes it.
		m.handleSessionBeanStateChange("Cart;2", null, 0, 2);
		m.store("Cart;3", new byte[] { 4 }, 0);
		// The prefix "Cart;" matches Cart;2 and Cart;3 but not Carts;1, so one state remains.
		m.removeAll("Cart;");
		assertEquals(1, m.getSessionArchive().getStates().size());
	}

	/**
	 * The 10 s timeout turns a lock that is never freed into a failure instead of a hang.
	 */
	@Test(timeout = 10000)
	public void lockWaitsUntilFreed() throws Exception {
		final LockServer locks = new LockServer();
		locks.lock("Cart", "k");
		Thread t = new Thread() {
			public void run() {
				try {
					locks.lock("Cart", "k");
				} catch (Exception e) {
				}
			}
		};
		t.start();
		// After 300 ms the second lock of the same key must still be waiting.
		t.join(300);
		assertTrue(t.isAlive());
		// A different key is granted at once while k is held.
		locks.lock("Cart", "other");
		// Dropping Cart's lock tables frees the waiter, letting the join end.
		locks.removeTablesForBean("Cart");
		t.join();
	}
}
