/*
 * Deploys jars of the Counter bean into a fresh test server for each test and drives them through
 * JNDI and console commands: EJB 2.0 stateless and stateful beans with environment entries, local
 * references, session timeouts and stats; a pool limited to one instance; timers that outlive stop
 * and start; EJB 1.1 beans with remove and undeploy; and refusal of entity beans. Each test builds
 * its ejb-jar.xml and melnotec-j2ee-server.xml text through bean and deploy, and tearDown shuts
 * the server down.
 */
package com.melnotec.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnotec.j2ee.deploy.TestJars;
import com.melnotec.services.framework.kernel.TestServer;
import com.melnotec.services.naming.NamingServiceImpl;

import java.io.File;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.ejb.CreateException;
import javax.ejb.NoSuchObjectLocalException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EJBContainerTest {

    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.shutdown();
    }

    /**
     * local adds the local-home and local views; more is placed inside the session element, for
     * example env entries or refs.
     */
    private static String bean(String name, String type, boolean local, String more) {
        String p = "com.melnotec.ejb.Counter";
        return "<session><ejb-name>" + name + "</ejb-name><home>" + p + "Home</home><remote>" + p + "</remote>"
            + (local ? "<local-home>" + p + "LocalHome</local-home><local>" + p + "Local</local>" : "")
            + "<ejb-class>" + p + "Bean</ejb-class><session-type>" + type + "</session-type>" + more + "</session>";
    }

    /**
     * ejbs fills the server's ejb-module element, such as a per-bean session-timeout; checked
     * exceptions become RuntimeException so tests need not declare them.
     */
    private void deploy(String jar, String header, String beans, String ejbs) {
        String[] entries = { "META-INF/ejb-jar.xml", TestJars.ejbJarXml(header, beans),
            "META-INF/melnotec-j2ee-server.xml", "<server><ejb-module>" + ejbs + "</ejb-module></server>" };
        try {
            File f = TestJars.jar(new File(server.nodeDir(), jar), new Class[] { CounterHome.class, Counter.class,
                CounterLocalHome.class, CounterLocal.class, CounterBean.class }, entries);
            assertEquals("OK", server.run("deploy " + f).trim());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Object lookup(String name) throws Exception {
        return new InitialContext().lookup(name);
    }

    @Test
    public void sessionBeans20() throws Exception {
        deploy("c20.jar", TestJars.EJB20, bean("Calc", "Stateless", true, "<env-entry><env-entry-name>greeting"
            + "</env-entry-name><env-entry-type>java.lang.String</env-entry-type><env-entry-value>hi</env-entry-value>"
            + "</env-entry><ejb-local-ref><ejb-ref-name>ejb/Tally</ejb-ref-name><ejb-link>Tally</ejb-link>"
            + "</ejb-local-ref>") + bean("Tally", "Stateful", true, ""),
            "<ejb><ejb-name>Tally</ejb-name><session-timeout>1</session-timeout></ejb>");
        Hashtable env = new Hashtable();
        // Looks Calc up in the RMI registry at the naming service's port, so the remote proxy path
        // is used.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.rmi.registry.RegistryContextFactory");
        env.put(Context.PROVIDER_URL, "rmi://127.0.0.1:" + ((NamingServiceImpl) server.kernel().getServiceContext()
            .getService("NamingService")).getRegistryPort());
        Counter calc = ((CounterHome) new InitialContext(env).lookup("Calc")).create();
        assertEquals("hi", calc.call("greeting"));
        // Calc's ejb/Tally reference creates a fresh Tally and adds 1.
        assertEquals("1", calc.call("ejb/Tally"));
        try {
            // The application CreateException arrives unwrapped.
            calc.call("app");
            fail();
        } catch (CreateException e) {
        }
        try {
            // The unbound name fails inside the bean and reaches this remote caller as a
            // RemoteException.
            calc.call("none");
            fail();
        } catch (RemoteException e) {
        }
        CounterLocalHome tallies = (CounterLocalHome) lookup("local/Tally");
        CounterLocal t1 = tallies.create();
        EJBContainer ejb = (EJBContainer) server.kernel().getServiceContext().getService("EJBService");
        assertEquals("Tally", ejb.getJNDIName(tallies));
        assertEquals("Tally", ejb.getJNDIName(t1));
        t1.add(2);
        // The same stateful instance keeps its total: 2 plus 3 gives 5.
        assertEquals(5, t1.add(3));
        // A new instance starts from zero: 0 plus 1 gives 1.
        assertEquals(1, tallies.create().add(1));
        assertTrue(server.run("ejbstatus Calc").contains("Stateless session bean Calc of c20.jar/c20.jar"));
        assertTrue(server.run("ejbstatus summary").matches("(?s).*\nTally +3 +0 +0 +0 +4 .*"));
        assertTrue(server.run("ejbstats c20.jar").contains("exceptions = 1"));
        // The sleep outlasts Tally's session-timeout of 1 set at deploy, so t1 has expired by the
        // next call.
        Thread.sleep(2500);
        try {
            t1.add(1);
            fail();
        } catch (NoSuchObjectLocalException e) {
        }
        // Three Tally instances were made (through ejb/Tally, t1, and the one-off at 626), and all
        // have timed out.
        assertTrue(server.run("ejbstats c20.jar").contains("timed out = 3"));
        // Stop unbinds the beans' names and invalidates references already handed out.
        server.run("stop c20.jar");
        try {
            lookup("Calc");
            fail();
        } catch (NameNotFoundException e) {
        }
        try {
            calc.add(1);
            fail();
        } catch (NoSuchObjectException e) {
        }
    }

    @Test
    public void poolMaximum() throws Exception {
        deploy("p.jar", TestJars.EJB20, bean("Calc", "Stateless", true, ""), "");
        assertEquals("3", server.run("ejbpool Calc 3").trim());
        assertTrue(server.run("ejbpool Calc").contains("Max pool size = 3"));
        // Limits Calc to one instance so the second thread must wait for it.
        server.run("ejbpool Calc 1");
        final CounterLocal calc = ((CounterLocalHome) lookup("local/Calc")).create();
        Thread busy = new Thread() {
            public void run() {
                calc.add(-600);
            }
        };
        busy.start();
        Thread.sleep(200);
        // waiting runs busy's run, the same 600 ms call, on a second thread while the only
        // instance is still held.
        Thread waiting = new Thread(busy);
        waiting.start();
        Thread.sleep(200);
        assertTrue(server.run("ejbstatus Calc").contains("Waiting threads = 1"));
        busy.join();
        waiting.join();
        // One instance served both calls, so the pool made no second one.
        assertTrue(server.run("ejbstats p.jar").contains("instantiated = 1"));
    }

    @Test
    public void timers() throws Exception {
        deploy("t.jar", TestJars.EJB20, bean("Calc", "Stateless", true, ""), "");
        CounterLocal calc = ((CounterLocalHome) lookup("local/Calc")).create();
        // Reset because the static counter is shared by every deployment in the JVM.
        CounterBean.fired = 0;
        // A 100 ms timer must fire within the 600 ms sleep.
        calc.timer(100);
        Thread.sleep(600);
        assertEquals(1, CounterBean.fired);
        calc.timer(1000);
        // Stopping before the 1000 ms timer is due keeps fired at 1; the timer is saved to
        // fos/timers-t.jar.ser and, once overdue, fires within 500 ms of start, making 2.
        server.run("stop t.jar");
        Thread.sleep(1500);
        assertEquals(1, CounterBean.fired);
        assertTrue(new File(server.nodeDir(), "fos/timers-t.jar.ser").exists());
        server.run("start t.jar");
        Thread.sleep(500);
        assertEquals(2, CounterBean.fired);
    }

    @Test
    public void sessionBeans11() throws Exception {
        deploy("c11.jar", TestJars.EJB11, bean("Calc11", "Stateless", false, "") + bean("Tally11", "Stateful", false,
            ""), "");
        Counter tally = ((CounterHome) lookup("Tally11")).create();
        tally.add(2);
        assertEquals(3, tally.add(1));
        // The console text is matched exactly, including the double space and line break.
        assertTrue(server.run("ejbstatus").contains("Status for  Bean Tally11\nStatefullSessionBean"));
        tally.remove();
        try {
            tally.add(1);
            fail();
        } catch (NoSuchObjectException e) {
        }
        Counter calc = ((CounterHome) lookup("Calc11")).create();
        assertEquals(4, calc.add(4));
        // Undeploy invalidates the stateless reference as well.
        server.run("undeploy c11.jar");
        try {
            calc.add(1);
            fail();
        } catch (NoSuchObjectException e) {
        }
    }

    @Test
    public void entityBeanRefused() throws Exception {
        // The jar holds only a descriptor; deploy must refuse it with the code generator message.
        File f = TestJars.jar(new File(server.nodeDir(), "e.jar"), new Class[0], new String[] { "META-INF/ejb-jar.xml",
            TestJars.ejbJarXml(TestJars.EJB20, "<entity><ejb-name>E</ejb-name></entity>") });
        assertTrue(server.run("deploy " + f).contains("entity beans need the EJB code generator"));
    }
}
