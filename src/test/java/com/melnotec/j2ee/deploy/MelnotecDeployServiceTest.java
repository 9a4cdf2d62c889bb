/*
 * Covers the deploy service's life cycle through console commands: deploy, stop, start and
 * undeploy of an EJB jar, an EAR mixing EJB 2.0 and 1.1 jars with a server descriptor mapping,
 * versioned and forced redeploys, failed deploys, and a restart followed by auto-deploy. Each test
 * builds jars in a work folder inside the node folder. It then checks the console output and the
 * archives folder, where deployed copies are kept. tearDown shuts down the kernel in the field
 * first, because the restart test replaces that field with a newly booted kernel. server.shutdown
 * then closes the kernel the server booted and deletes the folder.
 */
package com.melnotec.j2ee.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnotec.j2ee.deploy.testapp.Hello;
import com.melnotec.j2ee.deploy.testapp.HelloBean;
import com.melnotec.j2ee.deploy.testapp.HelloHome;
import com.melnotec.services.framework.kernel.ServerKernelImpl;
import com.melnotec.services.framework.kernel.TestServer;
import com.melnotec.services.j2ee.spi.ApplicationObject;
import com.melnotec.util.j2ee.xml.DefaultDeployModule;
import com.melnotec.util.j2ee.xml.DefaultEjbModule;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import javax.naming.InitialContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MelnotecDeployServiceTest {

	private TestServer server;

	private ServerKernelImpl kernel;

	private File work;

	@Before
	public void setUp() throws Exception {
		server = new TestServer();
		kernel = server.kernel();
		work = new File(server.nodeDir(), "work");
		work.mkdirs();
	}

	@After
	public void tearDown() {
		kernel.shutdown();
		server.shutdown();
	}

	/**
	 * header selects the descriptor's DTD (TestJars.EJB20 or EJB11), which decides the EJB version
	 * recorded for the module.
	 */
	private File jar(String name, String header, String ejbName, String[] entries) throws Exception {
		String[] all = new String[entries.length + 2];
		all[0] = "META-INF/ejb-jar.xml";
		all[1] = TestJars.ejbJarXml(header, TestJars.stateless(ejbName, HelloHome.class, Hello.class, HelloBean.class));
		System.arraycopy(entries, 0, all, 2, entries.length);
		return TestJars.jar(new File(work, name), new Class[] { Hello.class, HelloHome.class, HelloBean.class }, all);
	}

	private String run(String line) {
		return kernel.execute(line);
	}

	/**
	 * An empty path gives the archives folder itself, which failedDeploysLeaveNothing lists.
	 */
	private File archives(String path) {
		return new File(server.nodeDir(), "archives/" + path);
	}

	private ApplicationObject app(String name) {
		return ((MelnotecDeployService) kernel.getServiceContext().getService("DeployService")).getApplicationObject(name);
	}

	@Test
	public void deployStopStartUndeploy() throws Exception {
		File jar = jar("hello.jar", TestJars.EJB20, "Hello", new String[0]);
		assertEquals("OK", run("deploy " + jar).trim());
		assertTrue(run("apps").contains("hello.jar\tEJB\tstarted"));
		// No mapping exists, so the bean is bound under its ejb-name Hello, and the call returns
		// "Hello " followed by the argument.
		assertEquals("Hello you", ((HelloHome) new InitialContext().lookup("Hello")).create().hello("you"));
		run("stop hello.jar");
		assertTrue(run("apps").contains("hello.jar\tEJB\tstopped"));
		run("start hello.jar");
		assertTrue(run("apps").contains("hello.jar\tEJB\tstarted"));
		assertEquals("OK", run("undeploy hello.jar").trim());
		assertTrue(run("apps").contains("0 application(s)"));
		// Undeploy also deletes the application's copy under archives.
		assertFalse(archives("hello.jar").exists());
	}

	@Test
	public void earOfMappedAndEjb11Jars() throws Exception {
		File a = jar("a.jar", TestJars.EJB20, "Hello", new String[0]);
		File b = jar("b.jar", TestJars.EJB11, "Hello11", new String[0]);
		// The server descriptor maps only a.jar's Hello bean to ejb/HelloA, so b.jar's bean keeps
		// its ejb-name as its JNDI name.
		File ear = TestJars.ear(new File(work, "two.ear"), new File[] { a, b }, new String[] {
				"META-INF/melnotec-j2ee-server.xml", "<melnotec-j2ee-server><ejb-module><module-name>a.jar</module-name>"
						+ "<ejb><ejb-name>Hello</ejb-name><jndi-name>ejb/HelloA</jndi-name></ejb></ejb-module></melnotec-j2ee-server>" });
		assertEquals("OK", run("deploy " + ear).trim());
		assertTrue(run("apps").contains("two.ear\tEAR\tstarted"));
		ApplicationObject app = app("two.ear");
		DefaultDeployModule dm = (DefaultDeployModule) app.getDeployModule();
		assertEquals("ejb/HelloA", dm.getJNDIName("a.jar", "Hello"));
		assertEquals("Hello11", dm.getJNDIName("b.jar", "Hello11"));
		// The EJB jar meta info follows the module order in application.xml: index 0 is a.jar (EJB
		// 2.0) and index 1 is b.jar (EJB 1.1).
		assertEquals(1, ((DefaultEjbModule) app.getEJBJARMetaInfo()[1].getEJBModule()).getEJBVersion());
		assertEquals(2, ((DefaultEjbModule) app.getEJBJARMetaInfo()[0].getEJBModule()).getEJBVersion());
	}

	@Test
	public void versionsAndForce() throws Exception {
		File jar = jar("hello.jar", TestJars.EJB20, "Hello", new String[0]);
		run("deploy " + jar);
		// Deploying the same jar again succeeds as version 2, and each version gets its own folder
		// hello.jar_V<n> under the application's archive folder.
		assertEquals("OK", run("deploy " + jar).trim());
		assertEquals(2, app("hello.jar").getVersion());
		assertTrue(archives("hello.jar/hello.jar_V1").exists() && archives("hello.jar/hello.jar_V2").exists());
		// -use-version 1 removes only version 1; version 2 keeps its application.ser.
		run("undeploy hello.jar -use-version 1");
		assertFalse(archives("hello.jar/hello.jar_V1").exists());
		assertTrue(archives("hello.jar/hello.jar_V2/application.ser").exists());
		// -force true replaces every version, so numbering restarts at 1 and the folder holds
		// hello.jar_V1 plus the entries started and version.props.
		assertEquals("OK", run("deploy " + jar + " -force true").trim());
		assertEquals(1, app("hello.jar").getVersion());
		assertEquals("[hello.jar_V1, started, version.props]", sorted(archives("hello.jar").list()));
		assertTrue(run("apps").contains("hello.jar\tEJB\tstarted"));
	}

	/**
	 * Sorting in place makes the comparison independent of the order in which the file system
	 * lists entries.
	 */
	private static String sorted(String[] names) {
		java.util.Arrays.sort(names);
		return java.util.Arrays.asList(names).toString();
	}

	@Test
	public void failedDeploysLeaveNothing() throws Exception {
		// The descriptor's elements are never closed, so parsing fails.
		File broken = TestJars.jar(new File(work, "broken.jar"), new Class[0], new String[] { "META-INF/ejb-jar.xml",
				"<ejb-jar><enterprise-beans>" });
		assertTrue(run("deploy " + broken).startsWith("Error"));
		File notes = new File(work, "notes.txt");
		new FileWriter(notes).append("no archive").close();
		// A plain text file matches no deploy handler.
		assertTrue(run("deploy " + notes).contains("No Deploy Handler"));
		// Neither failed deploy leaves anything in the archives folder.
		assertEquals(0, archives("").list().length);
		assertTrue(run("apps").contains("0 application(s)"));
	}

	@Test
	public void restartStartsStartedAppsAndAutoDeploys() throws Exception {
		run("deploy " + jar("hello.jar", TestJars.EJB20, "Hello", new String[0]));
		// prepare installs other.jar without starting it, so after the restart it must still be
		// prepared.
		run("prepare " + jar("other.jar", TestJars.EJB20, "Other", new String[0]));
		kernel.shutdown();
		// A new kernel booted on the same node folder restores state from that folder: apps that
		// were started start again, and prepared apps stay prepared.
		kernel = ServerKernelImpl.boot(server.nodeDir().getPath());
		String apps = run("apps");
		assertTrue(apps, apps.contains("hello.jar\tEJB\tstarted") && apps.contains("other.jar\tEJB\tprepared"));
		assertEquals("OK", run("start other.jar").trim());
		// Copying into AutoDeploy triggers deployment in the background, so the loop polls up to
		// 100 times at 100 ms intervals, about 10 seconds.
		Files.copy(jar("auto.jar", TestJars.EJB20, "Auto", new String[0]).toPath(),
				new File(server.nodeDir(), "AutoDeploy/auto.jar").toPath());
		for (int i = 0; i < 100 && !run("apps").contains("auto.jar\tEJB\tstarted"); i++)
			Thread.sleep(100);
		assertTrue(run("apps").contains("auto.jar\tEJB\tstarted"));
	}
}
