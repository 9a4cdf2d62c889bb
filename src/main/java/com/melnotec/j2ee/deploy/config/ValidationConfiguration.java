/*
 * Reads and edits the validation section, an element of ApplicationConfiguration's document, so
 * edits are written by that object's save. The reading side collects the children matched by "*",
 * each keyed by its tag with its trimmed text as the value.
 */
package com.melnotec.j2ee.deploy.config;

import com.melnotec.services.framework.exception.ConfigException;
import com.melnotec.util.xml.XMLUtil;

import java.util.Iterator;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * The validation part of deploy-config.xml: &lt;validation&gt;&lt;validate-archive&gt;false&lt;/validate-archive&gt;
 * &lt;validate-appstart&gt;false&lt;/validate-appstart&gt;&lt;dtd-validation&gt;false&lt;/dtd-validation&gt;&lt;/validation&gt;.
 */
public class ValidationConfiguration {

	private ApplicationConfiguration appConfig;

	private Element section;

	ValidationConfiguration(ApplicationConfiguration appConfig, Element section) {
		this.appConfig = appConfig;
		this.section = section;
	}

	public synchronized Properties getValidationProperties() {
		Properties p = new Properties();
		for (Iterator it = XMLUtil.getChildren(section, "*").iterator(); it.hasNext();) {
			Element e = (Element) it.next();
			p.setProperty(e.getNodeName(), e.getTextContent().trim());
		}
		return p;
	}

	public Properties getAppstartValidationProperties() {
		return getValidationProperties();
	}

	/**
	 * For each key, updates the section's first child with that tag, appending one when missing;
	 * the whole configuration is saved once, after all keys.
	 */
	public synchronized void setValidationProperties(Properties props) throws ConfigException {
		for (Iterator it = props.keySet().iterator(); it.hasNext();) {
			String name = (String) it.next();
			Element e = (Element) (XMLUtil.getChildren(section, name).isEmpty() ? null : XMLUtil.getChildren(section, name).get(0));
			if (e == null) {
				e = section.getOwnerDocument().createElement(name);
				section.appendChild(e);
			}
			e.setTextContent(props.getProperty(name));
		}
		appConfig.save();
	}

	/**
	 * A missing setting, or any text other than true in any letter case, counts as disabled.
	 */
	public boolean isEnabled(String name) {
		return "true".equalsIgnoreCase(getValidationProperties().getProperty(name));
	}
}
