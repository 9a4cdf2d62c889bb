/*
 * Exercises the deployment console on a kernel booted fresh for each test: a group deployed with
 * one shared class loader, an archive made into a par file and distributed again, archive
 * validation, migration of another vendor's config, and web, EAR and connector modules. setUp
 * boots a TestServer and keeps its kernel. Each test builds jars inside the node folder with
 * helpers that wrap TestJars, sends command lines through run and checks the printed text. It also
 * reads the deploy service's application objects to reach their class loaders. tearDown shuts the
 * server down and deletes the node folder, so no archive or deployment carries over to the next
 * test.
 */
package com.melnotec.j2ee.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnotec.j2ee.deploy.testapp.Hello;
import com.melnotec.j2ee.deploy.testapp.HelloBean;
import com.melnotec.j2ee.deploy.testapp.HelloHome;
import com.melnotec.services.framework.kernel.ServerKernelImpl;
import com.melnotec.services.framework.kernel.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DeployMoreTest {

	private TestServer server;

	private ServerKernelImpl kernel;

	@Before
	public void setUp() throws Exception {
		server = new TestServer();
		kernel = server.kernel();
	}

	@After
	public void tearDown() {
		server.shutdown();
	}

	/**
	 * Paths resolve against the node folder, so the archives, config files and public_html tree
	 * that a test checks all sit in the server's own directory.
	 */
	private File file(String path) {
		return new File(server.nodeDir(), path);
	}

	/** a jar of the Hello bean named ejbName, with the home class given, plus the entries */
	private File jar(String name, String ejbName, Class home, String[] entries) throws Exception {
		// The first two slots hold the descriptor's name and text, followed by the caller's
		// name/text pairs; for example, an entries array of length 2 gives an all array of length
		// 4.
		String[] all = new String[entries.length + 2];
		all[0] = "META-INF/ejb-jar.xml";
		// Passing Hello instead of HelloHome as the home class gives a descriptor whose home has
		// no create method, which validation rejects.
		all[1] = TestJars.ejbJarXml(TestJars.EJB20, TestJars.stateless(ejbName, home, Hello.class, HelloBean.class));
		System.arraycopy(entries, 0, all, 2, entries.length);
		// The three testapp classes are always packed, so every jar carries the bean code whatever
		// ejb name its descriptor declares.
		return TestJars.jar(file(name), new Class[] { Hello.class, HelloHome.class, HelloBean.class }, all);
	}

	private String run(String line) {
		return kernel.execute(line);
	}

	private MelnotecDeployService deployService() {
		// The service is fetched by name from the kernel's service context and cast, which gives
		// access to application objects that the console output does not show.
		return (MelnotecDeployService) kernel.getServiceContext().getService("DeployService");
	}

	private ClassLoader loader(String app) {
		// Applications are looked up by their archive file name, for example "b.jar".
		return deployService().getApplicationObject(app).getClassLoaderInfo().getClassLoader();
	}

	@Test
	public void groupSharesClassLoader() throws Exception {
		// Only a.jar holds only-in-a.txt, so finding that entry through b.jar's loader shows that
		// both group members share one loader.
		File a = jar("a.jar", "A", HelloHome.class, new String[] { "only-in-a.txt", "a" });
		File b = jar("b.jar", "B", HelloHome.class, new String[0]);
		assertEquals("OK", run("deploygroup " + a + " " + b).trim());
		assertNotNull(loader("b.jar").getResource("only-in-a.txt"));
		// Undeploying one member of the group must leave the other member listed as started.
		assertEquals("OK", run("undeploy a.jar").trim());
		assertTrue(run("apps").contains("b.jar\tEJB\tstarted"));
		try {
			// An empty module list is refused with an exception whose message names the empty
			// group.
			deployService().deployApplicationGroup(new ArrayList(), new Properties(), null);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("empty application group"));
		}
	}

	@Test
	public void preparedArchiveDistributedAndStarted() throws Exception {
		// makepar reads a deployed application, so hello.jar is deployed before the par is made
		// and undeployed afterwards.
		run("deploy " + jar("hello.jar", "Hello", HelloHome.class, new String[0]));
		File par = file("hello.par");
		assertTrue(run("makepar hello.jar " + par).contains("bytes written"));
		run("undeploy hello.jar");
		// distribute installs the par under the application name without starting it, so apps
		// lists it as prepared until start runs.
		assertEquals("OK", run("distribute hello.jar " + par).trim());
		assertTrue(run("apps").contains("hello.jar\tEJB\tprepared"));
		assertEquals("OK", run("start hello.jar").trim());
		assertTrue(run("apps").contains("hello.jar\tEJB\tstarted"));
		// makepar for an application that was never deployed prints an error instead of writing
		// the file.
		assertTrue(run("makepar nothing.jar " + par).startsWith("Error"));
	}

	@Test
	public void validation() throws Exception {
		// Good's bean has no entry in a server descriptor, so its ejb-name becomes its JNDI name;
		// that notice comes before the success line.
		assertEquals("2 good.jar Good: not mapped in the server descriptor: default JNDI name Good\nValidation successful",
				run("validate " + jar("good.jar", "Good", HelloHome.class, new String[0])).trim());
		File bad = jar("bad.jar", "Bad", Hello.class, new String[0]);
		String out = run("validate " + bad);
		assertTrue(out, out.contains("1 bad.jar Bad: home " + Hello.class.getName() + " has no create method")
				&& out.trim().endsWith("Validation failed"));
		// The -validatearchive flag runs the same check during deploy, and a rejected archive
		// leaves no copy under archives.
		assertTrue(run("deploy " + bad + " -validatearchive true").contains("has no create method"));
		assertFalse(file("archives/bad.jar").exists());
		run("deploy " + jar("hello.jar", "Hello", HelloHome.class, new String[0]));
		// twin.jar declares the same ejb name, Hello, as the deployed hello.jar, so start-time
		// validation finds the default JNDI name Hello already bound.
		String twin = run("deploy " + jar("twin.jar", "Hello", HelloHome.class, new String[0]) + " -validateappstart true");
		assertTrue(twin, twin.contains("JNDI name Hello is already bound"));
	}

	@Test
	public void migration() throws Exception {
		// server.xml declares a context /shop and httpd.conf an alias /shop; migrating "other",
		// which neither file names, must fail for each vendor.
		Files.write(file("config/server.xml").toPath(), "<Server><Context path=\"/shop\" docBase=\"shop\"/></Server>".getBytes());
		Files.write(file("config/httpd.conf").toPath(), "Alias /shop /var/www/shop\n".getBytes());
		assertEquals("OK", run("migrate shop -vendor tomcat").trim());
		assertTrue(run("migrate other -vendor tomcat").startsWith("Error: DEPLOY0704"));
		assertEquals("OK", run("migrate shop -vendor apache").trim());
		assertTrue(run("migrate other -vendor apache").startsWith("Error: DEPLOY0801"));
	}

	@Test
	public void webAndConnectorModules() throws Exception {
		// Name/text pairs for a minimal war that holds one page and an empty web.xml.
		String[] page = { "index.html", "hi", "WEB-INF/web.xml", "<web-app/>" };
		assertEquals("OK", run("deploy " + TestJars.jar(file("shop.war"), new Class[0], page)).trim());
		assertTrue(run("apps").contains("shop.war\tWAR\tstarted"));
		// A started war is expanded under public_html/default/ followed by its name without the
		// extension, and stop removes that folder.
		assertTrue(file("public_html/default/shop/index.html").isFile());
		run("stop shop.war");
		assertFalse(file("public_html/default/shop").exists());

		// The EAR here is a plain directory holding META-INF/application.xml, an EJB jar and a
		// war, not a zip file.
		File ear = file("site.ear");
		new File(ear, "META-INF").mkdirs();
		Files.copy(jar("a.jar", "A", HelloHome.class, new String[0]).toPath(), new File(ear, "a.jar").toPath());
		Files.write(new File(ear, "META-INF/application.xml").toPath(), ("<application><module><ejb>a.jar</ejb></module>"
				+ "<module><web><web-uri>site.war</web-uri><context-root>site</context-root></web></module></application>").getBytes());
		TestJars.jar(new File(ear, "site.war"), new Class[0], new String[] { "WEB-INF/classes/web.txt", "w" });
		assertEquals("OK", run("deploy " + ear).trim());
		// The war's WEB-INF/classes entry is visible through the war's own loader but not through
		// the EAR's loader, so web classes stay out of the application loader.
		assertNotNull(deployService().getApplicationObject("site.ear").getWARMetaInfo()[0].getClassLoader().getResource("web.txt"));
		assertNull(loader("site.ear").getResource("web.txt"));

		// The connector is deployed first; hello.jar, deployed afterwards, then finds rar.txt
		// through its own loader.
		File rar = TestJars.jar(file("x.rar"), new Class[0], new String[] { "META-INF/ra.xml", "<connector/>", "rar.txt", "r" });
		assertEquals("OK", run("deploy " + rar).trim());
		run("deploy " + jar("hello.jar", "Hello", HelloHome.class, new String[0]));
		assertNotNull(loader("hello.jar").getResource("rar.txt"));

		// Both wars take the root context "/", so the second one replaces the first, and one.war
		// no longer appears in the list.
		run("deploy " + TestJars.jar(file("one.war"), new Class[0], page) + " -context /");
		run("deploy " + TestJars.jar(file("two.war"), new Class[0], page) + " -context /");
		String apps = run("apps");
		assertTrue(apps, apps.contains("two.war\tWAR\tstarted") && !apps.contains("one.war"));
	}
}
