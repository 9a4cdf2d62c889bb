/*
 * Boots a server node from a folder, runs text commands against it, and shuts it down. boot reads
 * config/node.properties, creates lib and tmp, publishes the kernel as the default one and calls
 * start. start registers the root J2EEServer MBean, then instantiates, initializes and starts the
 * fixed service list in three separate passes. Services reach each other and the kernel through
 * the shared ServiceContext, whose events announce start and stop. execute parses a console line,
 * checks it against the usage table and dispatches to the deploy and EJB services; shutdown stops
 * services in reverse order and unregisters every MBean in the root domain.
 */
package com.melnotec.services.framework.kernel;

import com.melnotec.ejb.AdminEJBContainerMBean;
import com.melnotec.ejb.EJBContainer;
import com.melnotec.j2ee.deploy.MelnotecDeployService;
import com.melnotec.services.admin.spi.MBeanServerAgent;
import com.melnotec.services.ejb.spi.admin.EJBModuleMBean;
import com.melnotec.services.framework.*;
import com.melnotec.services.framework.config.xml.XMLConfiguration;
import com.melnotec.services.j2ee.spi.DeployedAppInfo;
import com.melnotec.services.j2ee.spi.admin.J2EEServerMBean;
import com.melnotec.util.messages.PLogger;
import com.melnotec.util.validator.EntryObject;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import javax.management.ObjectName;
import javax.management.StandardMBean;

/**
 * The server kernel: boots the services of a node folder, runs the console
 * commands, shuts the services down.
 */
public class ServerKernelImpl implements ServerKernel {

	/**
	 * Order matters: services are created, initialized and started in this order and stopped in
	 * reverse; ClusterService is skipped on nodes that are not clustered.
	 */
	private static final String[][] SERVICES = { { "NamingService", "com.melnotec.services.naming.NamingServiceImpl" },
			{ "ResourceService", "com.melnotec.services.resource.ResourceServiceImpl" },
			{ "WebContainer", "com.melnotec.services.web.WebContainer" },
			{ "ClusterService", "com.melnotec.services.cluster.ClusterServiceImpl" },
			{ "EJBService", "com.melnotec.ejb.EJBContainer" },
			{ "DeployService", "com.melnotec.j2ee.deploy.MelnotecDeployService" } };

	private static final String[] USAGE = { "deploy <archive> [-name value]...", "prepare <archive> [-name value]...",
			"start <app> [-name value]...", "stop <app>", "undeploy <app> [-use-version N]", "apps",
			"deploygroup <archive>... [-name value]...", "makepar <app> <file>", "distribute <app> <file> [-vhost-name v]",
			"validate <archive>", "migrate <app> -vendor tomcat|apache", "ejbstatus [jndi-name... | summary]",
			"ejbpool <jndi-name> [max]", "ejbstats <app>", "shutdown" };

	/**
	 * Indexed by application type number; unnamed positions hold their own number, so label prints
	 * a number for them either way.
	 */
	private static final String[] APP_TYPES = { "0", "EAR", "EJB", "WAR", "RAR", "5", "6", "WEBDIR" };

	/**
	 * Indexed by application state number, read through label like the type table.
	 */
	private static final String[] APP_STATES = { "0", "started", "prepared", "stopped" };

	private static PLogger logger = PLogger.getLogger(ServerKernelImpl.class.getName());

	/**
	 * Set by boot before start runs, so code called during startup already sees it; cleared by
	 * shutdown.
	 */
	private static ServerKernelImpl defaultKernel;

	private String nodeDir;

	private Properties nodeProps = new Properties();

	private NodeInfo nodeInfo;

	private ServiceContext context;

	/**
	 * Parallel to serviceNames: index i in both lists is the same service.
	 */
	private List services = new ArrayList();

	private List serviceNames = new ArrayList();

	private MBeanServerAgent agent = new MBeanServerAgent();

	private ConfigManager configManager = new ConfigManager();

	/**
	 * Set by start; also fixes the domain whose MBeans shutdown unregisters.
	 */
	private ObjectName rootName;

	public static ServerKernelImpl getDefaultKernel() {
		return defaultKernel;
	}

	/**
	 * A missing node.properties makes the FileInputStream throw before anything is created. The
	 * JNDI initial factory system property is set before services start, so an InitialContext made
	 * without an environment uses it.
	 */
	public static ServerKernelImpl boot(String nodeDir) throws Exception {
		ServerKernelImpl kernel = new ServerKernelImpl();
		kernel.nodeDir = new File(nodeDir).getCanonicalPath();
		FileInputStream in = new FileInputStream(kernel.getConfigDir() + File.separator + "node.properties");
		try {
			kernel.nodeProps.load(in);
		} finally {
			in.close();
		}
		kernel.nodeInfo = new NodeInfo(kernel.nodeProps);
		new File(kernel.getLibDir()).mkdirs();
		new File(kernel.getTempDir()).mkdirs();
		System.setProperty("java.naming.factory.initial", "com.melnotec.services.naming.MelnotecInitialContextFactory");
		defaultKernel = kernel;
		kernel.start();
		return kernel;
	}

	/**
	 * Any failure to register the root MBean or to create a service propagates out of boot, while
	 * failures in initialize or start are only logged.
	 */
	private void start() throws Exception {
		context = new ServiceContext(this, nodeDir);
		rootName = new ObjectName("melnotec:type=J2EEServer");
		// registerMBean rejects a name already in use, so an MBean left under the root name is
		// removed first.
		if (agent.getMBeanServer().isRegistered(rootName))
			agent.getMBeanServer().unregisterMBean(rootName);
		agent.getMBeanServer().registerMBean(new StandardMBean(new J2EEServer(context), J2EEServerMBean.class), rootName);
		for (int i = 0; i < SERVICES.length; i++) {
			String name = SERVICES[i][0];
			if (name.equals("ClusterService") && !nodeInfo.isCluster())
				continue;
			// Each service class needs a public no-argument constructor.
			Service s = (Service) Class.forName(SERVICES[i][1]).getDeclaredConstructor().newInstance();
			services.add(s);
			serviceNames.add(name);
			context.addService(name, s);
		}
		for (int i = 0; i < services.size(); i++) {
			Service s = (Service) services.get(i);
			String name = (String) serviceNames.get(i);
			try {
				// Each service gets the node properties under its own name prefix; see
				// serviceProperties.
				s.initialize(new ServiceData(name, serviceProperties(name)));
				s.setContext(context);
				// The deploy service additionally receives config/deploy-config.xml, parsed here,
				// so a bad file counts as its initialization failure.
				if (s instanceof MelnotecDeployService)
					((MelnotecDeployService) s).configure(new XMLConfiguration(getConfigDir() + File.separator
							+ "deploy-config.xml"));
			} catch (Throwable e) {
				// The loop continues and the failed service is still started in the next pass.
				logger.logStatusMessage("KERNEL0001", name + " initialization", "FAILED", e);
			}
		}
		for (int i = 0; i < services.size(); i++) {
			try {
				((Service) services.get(i)).start();
				logger.logStatusMessage("KERNEL0002", (String) serviceNames.get(i), "OK");
			} catch (Throwable e) {
				logger.logStatusMessage("KERNEL0002", (String) serviceNames.get(i), "FAILED", e);
			}
		}
		// the deploy service inits the web applications on this event: fired once it has started too
		fire("WebContainer", 1);
		// Event 1 under "AllServices" follows the WebContainer event, once every start attempt has
		// been made.
		fire("AllServices", 1);
		logger.logMessage("KERNEL0003", "Server started on node " + nodeDir);
	}

	/**
	 * Swallows and logs anything a listener throws, so startup and shutdown go on.
	 */
	private void fire(String serviceName, int event) {
		try {
			context.fireServiceEvent(serviceName, event);
		} catch (Throwable t) {
			logger.logMessage("KERNEL0007", serviceName + " event " + event + " failed", t);
		}
	}

	/**
	 * Example: label(APP_TYPES, 3) gives "WAR", while 0 or 9, outside 1..7, gives "0" or "9".
	 */
	private static String label(String[] labels, int index) {
		return index > 0 && index < labels.length ? labels[index] : String.valueOf(index);
	}

	/**
	 * Strips the "name." prefix, e.g. for EJBService the key EJBService.poolSize=10 becomes
	 * poolSize=10; the dot keeps EJBServiceX.a from matching.
	 */
	private Properties serviceProperties(String serviceName) {
		Properties props = new Properties();
		for (Iterator it = nodeProps.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			if (key.startsWith(serviceName + "."))
				props.setProperty(key.substring(serviceName.length() + 1), nodeProps.getProperty(key));
		}
		return props;
	}

	/**
	 * A second call returns at once because context is already null. Listeners get event 3 before
	 * any service is stopped.
	 */
	public synchronized void shutdown() {
		if (context == null)
			return;
		fire("AllServices", 3);
		for (int i = services.size() - 1; i >= 0; i--) {
			try {
				((Service) services.get(i)).stop();
			} catch (Throwable t) {
				logger.logStatusMessage("KERNEL0004", serviceNames.get(i) + " stop", "FAILED", t);
			}
		}
		try {
			// Removes every MBean in the root's domain, including those the services registered,
			// not only the root.
			Iterator it = agent.getMBeanServer().queryNames(new ObjectName(rootName.getDomain() + ":*"), null).iterator();
			while (it.hasNext())
				agent.getMBeanServer().unregisterMBean((ObjectName) it.next());
		} catch (Exception e) {
			logger.logMessage("KERNEL0005", e);
		}
		// Makes isRunning false, which main uses to exit, and makes execute refuse further
		// commands.
		context = null;
		services.clear();
		serviceNames.clear();
		if (defaultKernel == this)
			defaultKernel = null;
		logger.logMessage("KERNEL0006", "Server stopped");
	}

	public ServiceContext getServiceContext() {
		return context;
	}

	public boolean isRunning() {
		return context != null;
	}

	/**
	 * Returns the full output as a string and never throws: usage problems print usage, and errors
	 * from running a command print "Error:" with the message. Tokens starting with "-" and longer
	 * than one character are option names taking the next token as value; others, including a lone
	 * "-", are arguments. Example: "undeploy app1 -use-version 2" gives args [app1] and props
	 * {use-version=2}.
	 */
	public String execute(String line) {
		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);
		StringTokenizer st = new StringTokenizer(line);
		String cmd = st.hasMoreTokens() ? st.nextToken() : "";
		List args = new ArrayList();
		Properties props = new Properties();
		// Becomes false when the line ends on an option name with no value, which leads to the
		// usage message.
		boolean complete = true;
		while (st.hasMoreTokens()) {
			String t = st.nextToken();
			if (!t.startsWith("-") || t.length() == 1)
				args.add(t);
			else if (st.hasMoreTokens())
				props.setProperty(t.substring(1), st.nextToken());
			else
				complete = false;
		}
		String usage = null;
		for (int i = 0; i < USAGE.length; i++) {
			// Matches the whole first word, so "start" does not match "stop"; an empty command
			// matches nothing and is reported as unknown.
			if (USAGE[i].startsWith(cmd + " ") || USAGE[i].equals(cmd))
				usage = USAGE[i];
		}
		// Checks run in order: unknown command, then too few arguments, a dangling option or
		// migrate without -vendor, then a stopped server.
		if (usage == null) {
			out.println("Unknown command [" + cmd + "]. Usage:");
			for (int i = 0; i < USAGE.length; i++)
				out.println("  " + USAGE[i]);
		} else if (!complete || args.size() < usage.split("<").length - 1
				|| cmd.equals("migrate") && props.get("vendor") == null) {
			out.println("Usage: " + usage);
		} else if (!isRunning()) {
			out.println("The server is not running");
		} else {
			try {
				run(cmd, args, props, out);
			} catch (Throwable t) {
				out.println("Error: " + (t.getMessage() == null ? t.toString() : t.getMessage()));
			}
		}
		out.flush();
		return sw.toString();
	}

	private void run(String cmd, List args, Properties props, PrintWriter out) throws Exception {
		// Both services are looked up before dispatch, so if either is not registered every
		// command fails with the "not available" error.
		MelnotecDeployService ds = (MelnotecDeployService) context.getService("DeployService");
		EJBContainer ejb = (EJBContainer) context.getService("EJBService");
		// Null when there are no arguments; the usage check already ensures commands that use it
		// have one.
		String a = args.isEmpty() ? null : (String) args.get(0);
		String result = "OK";
		if (cmd.equals("deploy")) {
			ds.deployApplication(new File(a).toURL(), props, null);
		} else if (cmd.equals("prepare")) {
			ds.prepareApplication(new File(a).toURL(), props, null);
		} else if (cmd.equals("start")) {
			ds.startApplication(a, props, null);
		} else if (cmd.equals("stop")) {
			// stop and undeploy report their boolean result as OK or FAILED.
			result = ds.stopApplication(a) ? "OK" : "FAILED";
		} else if (cmd.equals("undeploy")) {
			result = ds.undeployApplication(a, props) ? "OK" : "FAILED";
		} else if (cmd.equals("apps")) {
			DeployedAppInfo[] apps = ds.getAllApplications();
			for (int i = 0; i < apps.length; i++)
				out.println(apps[i].getName() + "\t" + label(APP_TYPES, apps[i].getType()) + "\t"
						+ label(APP_STATES, apps[i].getState()));
			result = apps.length + " application(s)";
		} else if (cmd.equals("deploygroup")) {
			ds.deployApplicationGroup(args, props, null);
		} else if (cmd.equals("makepar")) {
			// The archive bytes are written to the second argument, replacing any file there.
			byte[] par = ds.makePreparedArchive(a, props);
			Files.write(new File((String) args.get(1)).toPath(), par);
			result = par.length + " bytes written to " + args.get(1);
		} else if (cmd.equals("distribute")) {
			ds.distributeApplication(a, Files.readAllBytes(new File((String) args.get(1)).toPath()), props);
		} else if (cmd.equals("validate")) {
			// Every entry is printed; any entry of severity 1 turns the result into "Validation
			// failed".
			List entries = ds.validateArchive(new File(a).toURL(), props).getResponseList();
			result = "Validation successful";
			for (Iterator it = entries.iterator(); it.hasNext();) {
				EntryObject e = (EntryObject) it.next();
				out.println(e.getSeverity() + " " + e.getModuleName() + " " + e.getComponentName() + ": " + e.getMessage());
				if (e.getSeverity() == 1)
					result = "Validation failed";
			}
		} else if (cmd.equals("migrate")) {
			ds.migrateConfiguration(a, props);
		} else if (cmd.equals("ejbstatus")) {
			// Names are joined with single spaces; with none, the full status is printed.
			StringBuffer names = new StringBuffer();
			for (Iterator it = args.iterator(); it.hasNext();)
				names.append(it.next()).append(' ');
			if (args.isEmpty())
				ejb.printStatus(out);
			else
				ejb.printStatus(out, names.toString().trim());
			// Returns before the result line, so ejbstatus prints only the status text.
			return;
		} else if (cmd.equals("ejbpool")) {
			// With a second argument the pool size is changed; a non-numeric size throws
			// NumberFormatException, which execute prints as an error.
			if (args.size() > 1)
				result = String.valueOf(ejb.modifyBeanPoolSize(a, Integer.parseInt((String) args.get(1))));
			else
				result = String.valueOf(ejb.getBeanPoolStatus(a));
		} else if (cmd.equals("ejbstats")) {
			// A null module array is treated as zero modules.
			EJBModuleMBean[] modules = ejb.getEJBModules(a);
			for (int i = 0; modules != null && i < modules.length; i++)
				out.println(modules[i].getModuleName() + "\n" + modules[i].getBeanStatistics());
			if (nodeInfo.isCluster())
				out.println("Persisted sessions: "
						+ ((AdminEJBContainerMBean) agent.getProxy(ejb.getServiceRootObjectName())).getPersistedSessionCount());
			result = (modules == null ? 0 : modules.length) + " EJB module(s)";
		} else if (cmd.equals("shutdown")) {
			// After this, isRunning is false, so main exits once the output is printed.
			shutdown();
			result = "Server stopped";
		}
		out.println(result);
	}

	/**
	 * Boots the node in the first argument and feeds each non-blank standard input line to
	 * execute, printing its output; exits with 0 as soon as a command leaves the server stopped.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.out.println("Usage: java " + ServerKernelImpl.class.getName() + " <node-folder>");
			System.exit(1);
		}
		ServerKernelImpl kernel = boot(args[0]);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// When standard input ends, the loop ends and the thread waits below.
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (line.trim().length() > 0)
				System.out.print(kernel.execute(line));
			if (!kernel.isRunning())
				System.exit(0);
		}
		// no console: serve until killed
		Thread.currentThread().join();
	}

	public ObjectName getRootMBeanObjectName() {
		return rootName;
	}

	public MBeanServerAgent getMBeanServerAgent() {
		return agent;
	}

	public NodeInfo getNodeInfo() {
		return nodeInfo;
	}

	public String getNodeDir() {
		return nodeDir;
	}

	/**
	 * Folder holding node.properties and deploy-config.xml.
	 */
	public String getConfigDir() {
		return nodeDir + File.separator + "config";
	}

	public ConfigManager getConfigManager() {
		return configManager;
	}

	public Properties getKernelProperties() {
		return nodeProps;
	}

	public String getLibDir() {
		return nodeDir + File.separator + "lib";
	}

	public String getTempDir() {
		return nodeDir + File.separator + "tmp";
	}

	/**
	 * Returns the class loader that loaded the kernel itself.
	 */
	public ClassLoader getExtensionClassLoader() {
		return ServerKernelImpl.class.getClassLoader();
	}
}
