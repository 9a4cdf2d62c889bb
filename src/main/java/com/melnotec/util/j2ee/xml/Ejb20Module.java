package com.melnotec.util.j2ee.xml;

import com.melnotec.util.xml.XMLUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * An ejb-jar.xml with the EJB 2.0 parts: message-driven beans, local
 * references and resource-env-refs. Every parsed ejb-jar.xml is an
 * Ejb20Module; getEJBVersion() tells which DTD it follows.
 */
public class Ejb20Module extends DefaultEjbModule {

	public static final String PUBLIC_DTD_ID = "-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN";

	public Ejb20Module(String moduleName, String xml) throws Exception {
		super(moduleName, xml);
	}

	/** ejb-names of the message-driven beans */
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

	/** javax.jms.Queue or javax.jms.Topic */
	public String getMessageDestinationType(String ejbName) {
		String type = getDestinationText(ejbName, "destination-type");
		if (type == null)
			type = getBeanText(ejbName, "message-destination-type");
		return type == null ? "javax.jms.Queue" : type;
	}

	private String getDestinationText(String ejbName, String tag) {
		List l = XMLUtil.getChildren(getBean(ejbName), "message-driven-destination");
		return l.isEmpty() ? null : XMLUtil.getChildText((Element) l.get(0), tag);
	}

	/** resource-env-ref elements of the bean */
	public List getResEnvRefernces(String ejbName) {
		return XMLUtil.getChildren(getBean(ejbName), "resource-env-ref");
	}

	/** ejb-local-ref elements of the bean */
	public List getLocalEjbRefernces(String ejbName) {
		return XMLUtil.getChildren(getBean(ejbName), "ejb-local-ref");
	}

	/** the ejb-class of the bean */
	public String getClassName(String ejbName) {
		return getBeanText(ejbName, "ejb-class");
	}

	/** the message-selector of the MDB, or null (added for the MDB runtime) */
	public String getMessageSelector(String ejbName) {
		return getBeanText(ejbName, "message-selector");
	}

	/** the transaction-type of the bean: "Container" or "Bean" */
	public String getTransactionType(String ejbName) {
		String type = getBeanText(ejbName, "transaction-type");
		return type == null ? "Container" : type;
	}

	/** the subscription-durability of a topic MDB: "Durable", "NonDurable" or null */
	public String getSubscriptionDurability(String ejbName) {
		return getDestinationText(ejbName, "subscription-durability");
	}
}
