/*
 * Checks application hooks named in a node's deploy-config.xml: a Hook that records each callback
 * in calls, tagged @daemon when run on a daemon thread, must be called in order through deploy,
 * stop, start, undeploy, shutdown and reboot, async hooks must run on daemon threads, and a
 * missing hook class must be logged while deploy still succeeds. Each test boots its own kernel
 * from the edited config, so tearDown shuts down both that kernel and the test server.
 */
package com.melnotec.j2ee.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnotec.j2ee.deploy.testapp.Hello;
import com.melnotec.j2ee.deploy.testapp.HelloBean;
import com.melnotec.j2ee.deploy.testapp.HelloHome;
import com.melnotec.services.framework.kernel.ServerKernelImpl;
import com.melnotec.services.framework.kernel.TestServer;
import com.melnotec.services.j2ee.spi.ApplicationStateListener;
import com.melnotec.services.j2ee.spi.StartupHook;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class ApplicationHooksTest {

	/**
	 * Synchronized because async hooks add to it from other threads.
	 */
	static List calls = Collections.synchronizedList(new ArrayList());

	public static class Hook implements ApplicationStateListener, StartupHook {
		/**
		 * Counts constructions across kernels; reset before the deploy cycle it is checked
		 * against.
		 */
		static int made;
		public Hook() { made++; }
		private void call(String what) {
			calls.add(what + (Thread.currentThread().isDaemon() ? "@daemon" : ""));
		}
		public void applicationPrepared() { call("prepared"); }
		public void applicationStarted() { call("started"); }
		public void applicationStopped() { call("stopped"); }
		public void applicationRemoved() { call("removed"); }
		public void postAutoStartAppsStart() { call("postStart"); }
		public void preAppsShutdown() { call("preShutdown"); }
	}

	private TestServer server;

	private ServerKernelImpl kernel;

	private File jar;

	/** boots a node whose deploy-config.xml names the hooks, and builds hello.jar */
	private void boot(String hooks) throws Exception {
		calls.clear();
		server = new TestServer();
		// The test server's own kernel is shut down so that the kernel booted below, from the same
		// node directory, reads the edited config.
		server.kernel().shutdown();
		File config = new File(server.nodeDir(), "config/deploy-config.xml");
		String xml = new String(Files.readAllBytes(config.toPath()), "UTF-8");
		// The hooks go right after the empty applications element, so the config must contain that
		// exact text.
		Files.write(config.toPath(), xml.replace("<applications/>", "<applications/>" + hooks).getBytes("UTF-8"));
		kernel = ServerKernelImpl.boot(server.nodeDir().getPath());
		jar = TestJars.jar(new File(server.nodeDir(), "hello.jar"), new Class[] { Hello.class, HelloHome.class, HelloBean.class },
				new String[] { "META-INF/ejb-jar.xml", TestJars.ejbJarXml(TestJars.EJB20,
						TestJars.stateless("Hello", HelloHome.class, Hello.class, HelloBean.class)) });
	}

	private static String hook(String className, boolean async) {
		return "<application-hooks><hook application=\"hello.jar\" class=\"" + className + "\" async=\"" + async
				+ "\"/></application-hooks>";
	}

	@After
	public void tearDown() {
		kernel.shutdown();
		server.shutdown();
	}

	@Test
	public void synchronousOrderAndStartupHooks() throws Exception {
		boot(hook(Hook.class.getName(), false) + "<startup-hooks><hook class=\"no.such.StartupHook\"/><hook class=\""
				+ Hook.class.getName() + "\"/></startup-hooks>");
		// At boot only postStart is seen; the missing no.such.StartupHook does not stop the listed
		// Hook from running.
		assertEquals("[postStart]", calls.toString());
		calls.clear();
		Hook.made = 0;
		kernel.execute("deploy " + jar);
		kernel.execute("stop hello.jar");
		kernel.execute("start hello.jar");
		assertEquals("OK", kernel.execute("undeploy hello.jar").trim());
		// Start after stop repeats prepared and started, and undeploy adds removed after the last
		// stopped.
		assertEquals("[prepared, started, stopped, prepared, started, stopped, removed]", calls.toString());
		assertEquals(2, Hook.made);
		calls.clear();
		kernel.execute("deploy " + jar);
		kernel.shutdown();
		// preShutdown comes before the application is stopped.
		assertEquals("[prepared, started, preShutdown, stopped]", calls.toString());
		calls.clear();
		kernel = ServerKernelImpl.boot(server.nodeDir().getPath());
		// On reboot the deployed hello.jar is prepared and started before postStart.
		assertEquals("[prepared, started, postStart]", calls.toString());
	}

	@Test
	public void asynchronousCallsRunOnDaemon() throws Exception {
		boot(hook(Hook.class.getName(), true));
		assertEquals("OK", kernel.execute("deploy " + jar).trim());
		// Polls for up to 5 s until both async calls have arrived.
		for (int i = 0; i < 50 && calls.size() < 2; i++)
			Thread.sleep(100);
		assertTrue(calls.toString(), calls.contains("prepared@daemon") && calls.contains("started@daemon"));
	}

	@Test
	public void missingHookClassIsLoggedAndDeploySucceeds() throws Exception {
		boot(hook("no.such.Hook", false));
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Log output is captured to find DEPLOY00010; System.out is restored in finally even if
		// deploy fails.
		System.setOut(new PrintStream(log, true));
		try {
			assertEquals("OK", kernel.execute("deploy " + jar).trim());
		} finally {
			System.setOut(out);
		}
		assertTrue(log.toString().contains("DEPLOY00010"));
		// The application is still listed as started without its hook.
		assertTrue(kernel.execute("apps").contains("hello.jar\tEJB\tstarted"));
	}
}
