/*
 * Tests the naming service: plain bindings read through a default InitialContext, and remote
 * objects reached through the RMI registry on the service's registry port. It also covers
 * per-component java:comp/env references, chosen by setCurrentComponent, and unbinding by
 * application and by a list of names. Echo and EchoImpl supply a remote object to bind and call.
 */
package com.melnotec.services.naming;

import static org.junit.Assert.*;

import com.melnotec.services.framework.kernel.TestServer;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.junit.Test;

public class NamingServiceImplTest {

	public interface Echo extends Remote {
		String echo(String s) throws RemoteException;
	}

	public static class EchoImpl implements Echo {
		public String echo(String s) {
			return "echo " + s;
		}
	}

	/**
	 * The lookup must throw NameNotFoundException; a successful lookup fails the test.
	 */
	private static void assertNotBound(Context ctx, String name) throws Exception {
		try {
			ctx.lookup(name);
			fail(name + " is bound");
		} catch (NameNotFoundException expected) {
		}
	}

	@Test
	public void bindsLooksUpAndResolvesReferences() throws Exception {
		TestServer server = new TestServer();
		try {
			NamingServiceImpl ns = (NamingServiceImpl) server.kernel().getServiceContext().getService("NamingService");
			ns.bind("test/queue", "Q1");
			ns.bind("EchoHome", new EchoImpl());
			InitialContext ctx = new InitialContext();
			assertEquals("Q1", ctx.lookup("test/queue"));
			assertNotBound(ctx, "test/none");

			Hashtable env = new Hashtable();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.rmi.registry.RegistryContextFactory");
			env.put(Context.PROVIDER_URL, "rmi://127.0.0.1:" + ns.getRegistryPort());
			InitialContext rmi = new InitialContext(env);
			assertEquals("echo x", ((Echo) rmi.lookup("EchoHome")).echo("x"));

			Properties ref = new Properties();
			ref.setProperty("type", "resource-env-ref");
			// The resource-env-ref maps jms/q of component A in a.jar of application app to the
			// existing binding test/queue, so it resolves to Q1.
			ns.bindReference("app", "a.jar", "A", "jms/q", "test/queue", ref);
			Properties entry = new Properties();
			entry.setProperty("type", "env-entry");
			entry.setProperty("env-entry-type", "java.lang.Integer");
			// The env-entry stores the text "42" with type java.lang.Integer, and lookup returns
			// Integer 42.
			ns.bindReference("app", "a.jar", "A", "max", "42", entry);
			// The component key joins application, module and component with semicolons; the
			// previous key is returned so it can be restored at the end.
			String prev = NamingServiceImpl.setCurrentComponent("app;a.jar;A");
			assertEquals("Q1", ((Context) ctx.lookup("java:comp/env")).lookup("jms/q"));
			assertEquals(new Integer(42), ctx.lookup("java:comp/env/max"));
			NamingServiceImpl.setCurrentComponent("app;a.jar;B");
			// Component B does not see component A's entries.
			assertNotBound(ctx, "java:comp/env/max");
			NamingServiceImpl.setCurrentComponent("app;a.jar;A");
			// unbindApplication removes app's references even while A is still the current
			// component.
			ns.unbindApplication("app");
			assertNotBound(ctx, "java:comp/env/max");
			NamingServiceImpl.setCurrentComponent(prev);

			// Including a name that was never bound does not stop EchoHome from being removed from
			// the registry.
			ns.unbindJndiNames(Arrays.asList(new String[] { "EchoHome", "never/bound" }));
			assertNotBound(rmi, "EchoHome");
		} finally {
			server.shutdown();
		}
	}
}
