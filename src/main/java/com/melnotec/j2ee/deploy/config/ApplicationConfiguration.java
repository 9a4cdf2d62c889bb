/*
 * Keeps the deploy service's parsed XML configuration as a DOM tree and reads and edits it in
 * place. The constructor first strips whitespace-only text nodes, then builds the validation view
 * on the "validation" section of the same document. Readers reach sections through getSection,
 * which appends an empty section when one is missing. Each setter edits the tree and then writes
 * the whole configuration through the ConfigManager. The public editing methods synchronize on
 * this object, as save does, so one edit and its write do not interleave with another.
 */
package com.melnotec.j2ee.deploy.config;

import com.melnotec.services.framework.ConfigManager;
import com.melnotec.services.framework.config.xml.XMLConfiguration;
import com.melnotec.services.framework.exception.ConfigException;
import com.melnotec.util.xml.XMLUtil;

import java.util.*;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The deploy service's settings, node/config/deploy-config.xml: flags, auto-deploy, the deployed applications with their latest versions, the application groups and the startup hooks. */
public class ApplicationConfiguration {

	private ConfigManager configManager;

	private XMLConfiguration config;

	private ValidationConfiguration validationConfiguration;

	public ApplicationConfiguration(ConfigManager configManager, String serviceName, XMLConfiguration config) {
		this.configManager = configManager;
		this.config = config;
		strip(config.getDocument().getDocumentElement());
		validationConfiguration = new ValidationConfiguration(this, getSection("validation"));
	}

	private static void strip(Node node) {
		// next is captured before n may be removed, because a node detached by removeChild has no
		// next sibling and the loop would end early.
		for (Node n = node.getFirstChild(), next; n != null; n = next) {
			next = n.getNextSibling();
			// A text node that trims to empty, such as the line break and tabs between two
			// elements, is dropped; any other node is stripped recursively.
			if (n.getNodeType() == Node.TEXT_NODE && n.getTextContent().trim().length() == 0)
				node.removeChild(n);
			else
				strip(n);
		}
	}

	/**
	 * Returns the root's first child with this tag. When there is none, an empty element is
	 * appended, so even a read adds it to the document, and the next save writes it.
	 */
	Element getSection(String tag) {
		Element root = config.getDocument().getDocumentElement();
		List l = XMLUtil.getChildren(root, tag);
		if (!l.isEmpty())
			return (Element) l.get(0);
		Element e = config.getDocument().createElement(tag);
		root.appendChild(e);
		return e;
	}

	synchronized void save() throws ConfigException {
		configManager.save(config);
	}

	/**
	 * Only the text true, in any letter case, is true; any other text, or null, reads as false.
	 */
	private boolean getFlag(String tag) {
		return "true".equalsIgnoreCase(XMLUtil.getChildText(config.getDocument().getDocumentElement(), tag));
	}

	private synchronized void setFlag(String tag, boolean value) throws ConfigException {
		getSection(tag).setTextContent(String.valueOf(value));
		save();
	}

	public boolean enableProxiesForEJB() {
		return getFlag("enable-proxies-for-ejb");
	}

	public boolean enableVersions() {
		return getFlag("enable-versions");
	}

	public boolean isMultiAppClassLoaderEnabled() {
		return getFlag("multi-app-classloader");
	}

	public boolean useOutProcessCompile() {
		return getFlag("out-process-compile");
	}

	public boolean retainFilesOnFailedDeployment() {
		return getFlag("retain-files-on-failed-deployment");
	}

	public void setRetainFilesOnFailedDeployment(boolean value) throws ConfigException {
		setFlag("retain-files-on-failed-deployment", value);
	}

	public boolean retainGenJavaFiles() {
		return getFlag("retain-gen-java-files");
	}

	public void setRetainGenJavaFiles(boolean value) throws ConfigException {
		setFlag("retain-gen-java-files", value);
	}

	public ValidationConfiguration getValidationConfiguration() {
		return validationConfiguration;
	}

	/**
	 * Copies each attribute of the auto-deploy section into a property of the same name; a missing
	 * section is created empty and gives empty properties.
	 */
	public Properties getAutoDeployProperties() {
		Element e = getSection("auto-deploy");
		Properties p = new Properties();
		for (int i = 0; i < e.getAttributes().getLength(); i++)
			p.setProperty(e.getAttributes().item(i).getNodeName(), e.getAttributes().item(i).getNodeValue());
		return p;
	}

	/**
	 * Finds the application by its name attribute with a linear search. With create, a missing one
	 * is appended carrying only its name, and appDeployed sets its version right after.
	 */
	private synchronized Element getApplication(String appName, boolean create) {
		Element apps = getSection("applications");
		for (Iterator it = XMLUtil.getChildren(apps, "application").iterator(); it.hasNext();) {
			Element e = (Element) it.next();
			if (e.getAttribute("name").equals(appName))
				return e;
		}
		if (!create)
			return null;
		Element e = config.getDocument().createElement("application");
		e.setAttribute("name", appName);
		apps.appendChild(e);
		return e;
	}

	public int getLatestVersion(String appName) {
		Element e = getApplication(appName, false);
		return e == null ? 0 : Integer.parseInt(e.getAttribute("version"));
	}

	public synchronized void appDeployed(String appName, int version) throws ConfigException {
		getApplication(appName, true).setAttribute("version", String.valueOf(version));
		save();
	}

	/**
	 * Keeps the recorded version from going down: with 3 recorded, version 2 changes nothing,
	 * while version 4 records 4 and saves.
	 */
	public synchronized void addVersionIfRequired(String appName, int version) throws ConfigException {
		if (getLatestVersion(appName) < version)
			appDeployed(appName, version);
	}

	public synchronized void appRemoved(String appName) throws ConfigException {
		Element e = getApplication(appName, false);
		if (e != null) {
			e.getParentNode().removeChild(e);
			save();
		}
	}

	/**
	 * Each group becomes a set of its trimmed application names; two groups with the same members
	 * collapse into one element of the result.
	 */
	public synchronized Set getApplicationGroups() {
		Set groups = new HashSet();
		for (Iterator it = XMLUtil.getChildren(getSection("application-groups"), "group").iterator(); it.hasNext();)
			groups.add(new HashSet(getTexts((Element) it.next(), "application")));
		return groups;
	}

	public boolean areAppGrpsDefined() {
		return !getApplicationGroups().isEmpty();
	}

	public synchronized void appGroupDeployed(Set appNames) throws ConfigException {
		Element group = config.getDocument().createElement("group");
		getSection("application-groups").appendChild(group);
		addApplications(group, appNames);
	}

	/**
	 * The new names join the first group that already lists appName; if no group does, nothing
	 * changes and a ConfigException is thrown.
	 */
	public synchronized void appGroupDeployedWithExisting(String appName, Set appNames) throws ConfigException {
		for (Iterator it = XMLUtil.getChildren(getSection("application-groups"), "group").iterator(); it.hasNext();) {
			Element group = (Element) it.next();
			if (getTexts(group, "application").contains(appName)) {
				addApplications(group, appNames);
				return;
			}
		}
		throw new ConfigException("DEPLOY9999", "Application [" + appName + "] is in no group");
	}

	/**
	 * Adds each name the group does not yet list, then saves even when nothing was added.
	 */
	private void addApplications(Element group, Set appNames) throws ConfigException {
		List existing = getTexts(group, "application");
		for (Iterator it = appNames.iterator(); it.hasNext();) {
			String name = (String) it.next();
			if (existing.contains(name))
				continue;
			Element app = config.getDocument().createElement("application");
			app.setTextContent(name);
			group.appendChild(app);
		}
		save();
	}

	/**
	 * Removes the name from every group and drops each group left with no applications, including
	 * one that was already empty; it saves only when an entry was removed.
	 */
	public synchronized void appRemovedFromGroup(String appName) throws ConfigException {
		boolean changed = false;
		for (Iterator it = XMLUtil.getChildren(getSection("application-groups"), "group").iterator(); it.hasNext();) {
			Element group = (Element) it.next();
			for (Iterator a = XMLUtil.getChildren(group, "application").iterator(); a.hasNext();) {
				Element app = (Element) a.next();
				if (app.getTextContent().trim().equals(appName)) {
					group.removeChild(app);
					changed = true;
				}
			}
			if (XMLUtil.getChildren(group, "application").isEmpty())
				group.getParentNode().removeChild(group);
		}
		if (changed)
			save();
	}

	/**
	 * Reads the root directly rather than through getSection, so no section is created; class
	 * names come back trimmed and in document order.
	 */
	public List getStartupHookClassNames() {
		List l = new ArrayList();
		Element root = config.getDocument().getDocumentElement();
		for (Iterator s = XMLUtil.getChildren(root, "startup-hooks").iterator(); s.hasNext();) {
			for (Iterator it = XMLUtil.getChildren((Element) s.next(), "hook").iterator(); it.hasNext();)
				l.add(((Element) it.next()).getAttribute("class").trim());
		}
		return l;
	}

	private static List getTexts(Element parent, String tag) {
		List l = new ArrayList();
		for (Iterator it = XMLUtil.getChildren(parent, tag).iterator(); it.hasNext();)
			l.add(((Element) it.next()).getTextContent().trim());
		return l;
	}
}
