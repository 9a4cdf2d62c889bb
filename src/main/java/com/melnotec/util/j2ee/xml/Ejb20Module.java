/*
 * Adds EJB 2.0 queries to the ejb-jar.xml reader: message-driven beans, their destination and
 * subscription settings, transaction type, and local and resource-env references. Each of these
 * goes through the base class's getBean, so it follows that method's first-match rule for
 * ejb-name.
 */
package com.melnotec.util.j2ee.xml;

import com.melnotec.util.xml.XMLUtil;

import java.util.*;

import org.w3c.dom.Element;

/** An ejb-jar.xml with the EJB 2.0 parts: message-driven beans, local references and resource-env-refs. */
public class Ejb20Module extends DefaultEjbModule {

	public static final String PUBLIC_DTD_ID = "-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN";

	public Ejb20Module(String moduleName, String xml) throws Exception {
		super(moduleName, xml);
	}

	public List getMDBeans() {
		List l = new ArrayList();
		for (Iterator it = getBeans().iterator(); it.hasNext();) {
			Element e = (Element) it.next();
			if (e.getNodeName().equals("message-driven"))
				l.add(XMLUtil.getChildText(e, "ejb-name"));
		}
		return l;
	}

	public boolean isMDB(String ejbName) {
		Element bean = getBean(ejbName);
		return bean != null && bean.getNodeName().equals("message-driven");
	}

	public String getMessageDestinationType(String ejbName) {
		// The destination-type inside the first message-driven-destination is tried first, then
		// the bean's own message-destination-type, and javax.jms.Queue when neither exists.
		// DefaultDeployModule uses this to choose topic or queue defaults.
		String type = getDestinationText(ejbName, "destination-type");
		if (type == null)
			type = getBeanText(ejbName, "message-destination-type");
		return type == null ? "javax.jms.Queue" : type;
	}

	private String getDestinationText(String ejbName, String tag) {
		List l = XMLUtil.getChildren(getBean(ejbName), "message-driven-destination");
		return l.isEmpty() ? null : XMLUtil.getChildText((Element) l.get(0), tag);
	}

	public List getResEnvRefernces(String ejbName) {
		return XMLUtil.getChildren(getBean(ejbName), "resource-env-ref");
	}

	public List getLocalEjbRefernces(String ejbName) {
		return XMLUtil.getChildren(getBean(ejbName), "ejb-local-ref");
	}

	public String getClassName(String ejbName) {
		return getBeanText(ejbName, "ejb-class");
	}

	public String getMessageSelector(String ejbName) {
		return getBeanText(ejbName, "message-selector");
	}

	public String getTransactionType(String ejbName) {
		String type = getBeanText(ejbName, "transaction-type");
		// Beans that give no transaction-type count as Container.
		return type == null ? "Container" : type;
	}

	public String getSubscriptionDurability(String ejbName) {
		return getDestinationText(ejbName, "subscription-durability");
	}
}
