package com.melnotec.util.j2ee.xml;

import java.util.List;

/**
 * An ejb-jar.xml with the EJB 2.0 parts: message-driven beans, local
 * references and resource-env-refs. Every parsed ejb-jar.xml is an
 * Ejb20Module; getEJBVersion() tells which DTD it follows.
 */
public class Ejb20Module extends DefaultEjbModule {

	public static final String PUBLIC_DTD_ID = "-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN";

	/** ejb-names of the message-driven beans */
	public List getMDBeans() {
		throw new UnsupportedOperationException("TODO");
	}

	public boolean isMDB(String ejbName) {
		throw new UnsupportedOperationException("TODO");
	}

	/** javax.jms.Queue or javax.jms.Topic */
	public String getMessageDestinationType(String ejbName) {
		throw new UnsupportedOperationException("TODO");
	}

	/** resource-env-ref elements of the bean */
	public List getResEnvRefernces(String ejbName) {
		throw new UnsupportedOperationException("TODO");
	}

	/** ejb-local-ref elements of the bean */
	public List getLocalEjbRefernces(String ejbName) {
		throw new UnsupportedOperationException("TODO");
	}

	/** the ejb-class of the bean */
	public String getClassName(String ejbName) {
		throw new UnsupportedOperationException("TODO");
	}
}
