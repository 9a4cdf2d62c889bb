/*
 * Reads, once at construction, every hook inside every application-hooks section into two maps
 * keyed by the trimmed application name. One map gives the hook's class name and the other "true"
 * or "false" for its async flag.
 */
package com.melnotec.j2ee.deploy.config;

import com.melnotec.services.framework.ConfigManager;
import com.melnotec.services.framework.config.xml.XMLConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The application hooks of deploy-config.xml:
 * &lt;application-hooks&gt;&lt;hook application="app" class="..." async="false"/&gt;&lt;/application-hooks&gt;
 */
public class ApplicationHookConfigData {

	private Map appNameVsClassName = new HashMap();

	private Map appNameVsIsAsync = new HashMap();

	public ApplicationHookConfigData(ConfigManager configManager, String serviceName, XMLConfiguration config) {
		NodeList sections = config.getDocument().getElementsByTagName("application-hooks");
		for (int s = 0; s < sections.getLength(); s++) {
			NodeList hooks = ((Element) sections.item(s)).getElementsByTagName("hook");
			for (int i = 0; i < hooks.getLength(); i++) {
				Element hook = (Element) hooks.item(i);
				String appName = hook.getAttribute("application").trim();
				appNameVsClassName.put(appName, hook.getAttribute("class").trim());
				// A later hook for the same application replaces an earlier one; an absent async
				// attribute reads as the empty string and so stores false.
				appNameVsIsAsync.put(appName, String.valueOf("true".equalsIgnoreCase(hook.getAttribute("async").trim())));
			}
		}
	}

	public Map getAppNameVsClassName() {
		return appNameVsClassName;
	}

	public Map getAppNameVsIsAsync() {
		return appNameVsIsAsync;
	}
}
