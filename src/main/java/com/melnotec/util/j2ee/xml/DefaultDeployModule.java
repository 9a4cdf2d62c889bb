/*
 * Answers the deploy questions of one application from its server descriptor and its parsed
 * ejb-jar modules: JNDI names, pool sizes, timeouts, role mappings, reference links and message
 * destinations. Most lookups go through getEjb, which finds a bean's ejb element in the
 * descriptor. When the descriptor has no value, or there is no descriptor, they fall back to a
 * computed default. The ejb-link resolution and the name maps walk ejbModules in list order. Pool
 * sizes set at run time are kept apart from the descriptor and win over it.
 */
package com.melnotec.util.j2ee.xml;

import com.melnotec.util.xml.XMLUtil;

import java.util.*;

import org.w3c.dom.Element;

/** The server descriptor META-INF/melnotec-j2ee-server.xml (xml null: none): root melnotec-j2ee-server with virtual-host, enable-proxies, security-role-mapping (role-name, realm-role), ejb-module (module-name: its jar, none for all) with ejb elements: ejb-name, jndi-name, local-jndi-name, max-pool-size, session-timeout, destination-link, connection-factory, and ejb-ref / ejb-local-ref / resource-ref / resource-env-ref (the ref's name element of ejb-jar.xml and jndi-name). */
public class DefaultDeployModule implements DeployModule {

	public static final String DEFAULT_SERVER = "melnotec";

	private String xml;

	private List ejbModules;

	private Map maxPoolSizes = new HashMap();

	/**
	 * Transient: after deserialization it is null, and getRoot parses xml again on first use.
	 */
	private transient Element root;

	/**
	 * Parsing here makes a malformed descriptor fail at construction rather than at the first
	 * lookup.
	 */
	public DefaultDeployModule(String xml, List ejbModules) throws Exception {
		this.xml = xml;
		this.ejbModules = ejbModules;
		getRoot();
	}

	private Element getRoot() {
		if (root == null && xml != null) {
			try {
				root = XMLUtil.parse(xml).getDocumentElement();
			} catch (Exception e) {
				throw new IllegalStateException("Cannot parse the server descriptor: " + e);
			}
		}
		return root;
	}

	private Element getEjb(String jarName, String ejbName) {
		for (Iterator it = XMLUtil.getChildren(getRoot(), "ejb-module").iterator(); it.hasNext();) {
			Element module = (Element) it.next();
			String name = XMLUtil.getChildText(module, "module-name");
			// An ejb-module without module-name applies to every jar. Modules are tried in
			// document order, and the first bean with that ejb-name wins.
			if (name != null && !name.equals(jarName))
				continue;
			for (Iterator e = XMLUtil.getChildren(module, "ejb").iterator(); e.hasNext();) {
				Element ejb = (Element) e.next();
				if (ejbName.equals(XMLUtil.getChildText(ejb, "ejb-name")))
					return ejb;
			}
		}
		return null;
	}

	private String getEjbText(String jarName, String ejbName, String tag, String defaultValue) {
		String text = XMLUtil.getChildText(getEjb(jarName, ejbName), tag);
		return text == null ? defaultValue : text;
	}

	/**
	 * The default is passed in already computed, so for ejb references the ejb-link search runs
	 * even when the descriptor maps the reference.
	 */
	private String getRefLink(String jarName, String ejbName, String refTag, String nameTag, String refName,
			String defaultValue) {
		for (Iterator it = XMLUtil.getChildren(getEjb(jarName, ejbName), refTag).iterator(); it.hasNext();) {
			Element ref = (Element) it.next();
			if (refName.equals(XMLUtil.getChildText(ref, nameTag)))
				return XMLUtil.getChildText(ref, "jndi-name");
		}
		return defaultValue;
	}

	private DefaultEjbModule getModule(String jarName) {
		for (Iterator it = ejbModules.iterator(); it.hasNext();) {
			DefaultEjbModule m = (DefaultEjbModule) it.next();
			if (m.getModuleName().equals(jarName))
				return m;
		}
		return null;
	}

	private List getEjbNames(String jarName) {
		DefaultEjbModule m = getModule(jarName);
		return m == null ? new ArrayList() : m.getAllEjbNames();
	}

	public String getEnableProxies() {
		return XMLUtil.getChildText(getRoot(), "enable-proxies");
	}

	public String getVirtualHost() {
		String vhost = XMLUtil.getChildText(getRoot(), "virtual-host");
		return vhost == null ? "default" : vhost;
	}

	/**
	 * Expects every module in the list to be an Ejb20Module; message-driven beans are left out.
	 */
	public List getJNDINames() {
		List names = new ArrayList();
		for (Iterator it = ejbModules.iterator(); it.hasNext();) {
			Ejb20Module m = (Ejb20Module) it.next();
			for (Iterator e = m.getAllEjbNames().iterator(); e.hasNext();) {
				String ejbName = (String) e.next();
				if (!m.isMDB(ejbName))
					names.add(getJNDIName(m.getModuleName(), ejbName));
			}
		}
		return names;
	}

	public String getJNDIName(String jarName, String ejbName) {
		return getEjbText(jarName, ejbName, "jndi-name", ejbName);
	}

	public String getLocalJNDIName(String jarName, String ejbName) {
		return getEjbText(jarName, ejbName, "local-jndi-name", "local/" + ejbName);
	}

	public Map getBeanPoolSize(String jarName) {
		return getNumbers(jarName, "max-pool-size");
	}

	public Map getSessionTimeOuts(String jarName) {
		return getNumbers(jarName, "session-timeout");
	}

	private Map getNumbers(String jarName, String tag) {
		Map map = new HashMap();
		for (Iterator it = getEjbNames(jarName).iterator(); it.hasNext();) {
			String ejbName = (String) it.next();
			// Run-time overrides, keyed "jar;ejb", apply only to max-pool-size and win over the
			// descriptor. Example: after setMaxPoolSize("a.jar", "Cart", "10"),
			// getBeanPoolSize("a.jar") holds Cart=10 as an Integer, while session-timeout values
			// become Longs.
			String value = tag.equals("max-pool-size") ? (String) maxPoolSizes.get(jarName + ";" + ejbName) : null;
			value = value != null ? value : getEjbText(jarName, ejbName, tag, null);
			if (value != null)
				map.put(ejbName, tag.equals("max-pool-size") ? (Object) Integer.valueOf(value) : Long.valueOf(value));
		}
		return map;
	}

	public void setMaxPoolSize(String jarName, String ejbName, String maxPoolSize) throws Exception {
		// The parse only validates: a non-numeric size throws NumberFormatException before
		// anything is stored, and a bean unknown to the jar is refused.
		Integer.parseInt(maxPoolSize);
		if (!getEjbNames(jarName).contains(ejbName))
			throw new Exception("No bean " + ejbName + " in " + jarName);
		maxPoolSizes.put(jarName + ";" + ejbName, maxPoolSize);
	}

	/**
	 * jarName is not used, so the same mappings hold for every jar; a repeated role-name keeps its
	 * last realm-role.
	 */
	public Map getRoleRealmRoleMappings(String jarName) {
		Map map = new HashMap();
		for (Iterator it = XMLUtil.getChildren(getRoot(), "security-role-mapping").iterator(); it.hasNext();) {
			Element e = (Element) it.next();
			map.put(XMLUtil.getChildText(e, "role-name"), XMLUtil.getChildText(e, "realm-role"));
		}
		return map;
	}

	public List getSecurityRoleMapping(Set roles, String jarName) {
		Map map = getRoleRealmRoleMappings(jarName);
		List l = new ArrayList();
		for (Iterator it = roles.iterator(); it.hasNext();) {
			String role = (String) it.next();
			// Roles without a mapping pass through unchanged.
			l.add(map.containsKey(role) ? map.get(role) : role);
		}
		return l;
	}

	public String getEjbEjbRefLink(String jarName, String ejbName, String refName) {
		return getRefLink(jarName, ejbName, "ejb-ref", "ejb-ref-name", refName,
				getEjbLinkJndiName(jarName, ejbName, "ejb-ref", refName, false));
	}

	public String getEjbEjbLocalRefLink(String jarName, String ejbName, String refName) {
		return getRefLink(jarName, ejbName, "ejb-local-ref", "ejb-ref-name", refName,
				getEjbLinkJndiName(jarName, ejbName, "ejb-local-ref", refName, true));
	}

	private String getEjbLinkJndiName(String jarName, String ejbName, String refTag, String refName, boolean local) {
		DefaultEjbModule m = getModule(jarName);
		if (m == null)
			return refName;
		for (Iterator it = XMLUtil.getChildren(m.getBean(ejbName), refTag).iterator(); it.hasNext();) {
			Element ref = (Element) it.next();
			String link = XMLUtil.getChildText(ref, "ejb-link");
			if (link == null || !refName.equals(XMLUtil.getChildText(ref, "ejb-ref-name")))
				continue;
			// With no '#', hash is -1, so target is the whole link and any module holding that
			// bean matches. Otherwise the part before '#' must end with the module name. Example:
			// link ../b.jar#Order resolves to getJNDIName("b.jar", "Order"), which is Order unless
			// the descriptor gives that bean a jndi-name.
			int hash = link.indexOf('#');
			for (Iterator mi = ejbModules.iterator(); mi.hasNext();) {
				DefaultEjbModule tm = (DefaultEjbModule) mi.next();
				String target = link.substring(hash + 1);
				if (tm.getAllEjbNames().contains(target) && (hash < 0 || link.substring(0, hash).endsWith(tm.getModuleName())))
					return local ? getLocalJNDIName(tm.getModuleName(), target) : getJNDIName(tm.getModuleName(), target);
			}
		}
		// Unresolved references, and beans of an unknown jar, keep the reference name itself.
		return refName;
	}

	public String getResEnvRefLink(String jarName, String ejbName, String refName) {
		return getRefLink(jarName, ejbName, "resource-env-ref", "resource-env-ref-name", refName,
				DEFAULT_SERVER + "#" + refName);
	}

	public String getEjbResourceMapLink(String jarName, String ejbName, String resRefName) {
		return getRefLink(jarName, ejbName, "resource-ref", "res-ref-name", resRefName,
				DEFAULT_SERVER + "#" + resRefName);
	}

	private boolean isTopic(String jarName, String ejbName) {
		DefaultEjbModule m = getModule(jarName);
		// Only a destination type ending in Topic, such as javax.jms.Topic, counts. A module that
		// is not an Ejb20Module always gives a queue.
		return m instanceof Ejb20Module && ((Ejb20Module) m).getMessageDestinationType(ejbName).endsWith("Topic");
	}

	public String getDestinationLink(String jarName, String ejbName) {
		// Default example: a queue bean OrderBean gets melnotec#queue/OrderBean and, from
		// getConnectionFactory, melnotec#QueueConnectionFactory.
		return getEjbText(jarName, ejbName, "destination-link",
				DEFAULT_SERVER + (isTopic(jarName, ejbName) ? "#topic/" : "#queue/") + ejbName);
	}

	public String getConnectionFactory(String jarName, String ejbName) {
		return getEjbText(jarName, ejbName, "connection-factory",
				DEFAULT_SERVER + (isTopic(jarName, ejbName) ? "#Topic" : "#Queue") + "ConnectionFactory");
	}

	/**
	 * A JNDI name shared by beans in two jars maps to the later module in the list.
	 */
	public Map getBeanJndiNameJarNameMapping() {
		Map map = new HashMap();
		for (Iterator it = ejbModules.iterator(); it.hasNext();) {
			DefaultEjbModule m = (DefaultEjbModule) it.next();
			for (Iterator e = m.getAllEjbNames().iterator(); e.hasNext();)
				map.put(getJNDIName(m.getModuleName(), (String) e.next()), m.getModuleName());
		}
		return map;
	}

	public String getJndiEjbNameMapping(String jndiName) {
		// The first module and bean, in list order, whose JNDI name matches wins; null when none
		// does.
		for (Iterator it = ejbModules.iterator(); it.hasNext();) {
			DefaultEjbModule m = (DefaultEjbModule) it.next();
			for (Iterator e = m.getAllEjbNames().iterator(); e.hasNext();) {
				String ejbName = (String) e.next();
				if (getJNDIName(m.getModuleName(), ejbName).equals(jndiName))
					return ejbName;
			}
		}
		return null;
	}

	/**
	 * True only when the descriptor names the bean inside an ejb-module that applies to this jar.
	 */
	public boolean isMapped(String jarName, String ejbName) {
		return getEjb(jarName, ejbName) != null;
	}
}
