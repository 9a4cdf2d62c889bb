package com.melnotec.util.j2ee.xml;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The server descriptor, META-INF/melnotec-j2ee-server.xml, or its defaults.
 */
public class DefaultDeployModule implements DeployModule {

	/** "true", "false", or null when not set */
	public String getEnableProxies() {
		throw new UnsupportedOperationException("TODO");
	}

	public String getVirtualHost() {
		throw new UnsupportedOperationException("TODO");
	}

	/** the remote JNDI names of all beans: a new mutable list each call */
	public List getJNDINames() {
		throw new UnsupportedOperationException("TODO");
	}

	public String getJNDIName(String jarName, String ejbName) {
		throw new UnsupportedOperationException("TODO");
	}

	/** ejb-name to Integer max pool size */
	public Map getBeanPoolSize(String jarName) {
		throw new UnsupportedOperationException("TODO");
	}

	/** ejb-name to Long session timeout (seconds) */
	public Map getSessionTimeOuts(String jarName) {
		throw new UnsupportedOperationException("TODO");
	}

	public void setMaxPoolSize(String jarName, String ejbName, String maxPoolSize) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public Map getRoleRealmRoleMappings(String jarName) {
		throw new UnsupportedOperationException("TODO");
	}

	public List getSecurityRoleMapping(Set roles, String jarName) {
		throw new UnsupportedOperationException("TODO");
	}

	public String getEjbEjbRefLink(String jarName, String ejbName, String refName) {
		throw new UnsupportedOperationException("TODO");
	}

	public String getEjbEjbLocalRefLink(String jarName, String ejbName, String refName) {
		throw new UnsupportedOperationException("TODO");
	}

	/** server#jndi-name of a resource-env-ref */
	public String getResEnvRefLink(String jarName, String ejbName, String refName) {
		throw new UnsupportedOperationException("TODO");
	}

	/** server#jndi-name of a resource-ref */
	public String getEjbResourceMapLink(String jarName, String ejbName, String resRefName) {
		throw new UnsupportedOperationException("TODO");
	}

	/** server#jndi-name of an MDB's destination */
	public String getDestinationLink(String jarName, String ejbName) {
		throw new UnsupportedOperationException("TODO");
	}

	/** server#jndi-name of an MDB's connection factory */
	public String getConnectionFactory(String jarName, String ejbName) {
		throw new UnsupportedOperationException("TODO");
	}

	/** JNDI name to jar name */
	public Map getBeanJndiNameJarNameMapping() {
		throw new UnsupportedOperationException("TODO");
	}

	public String getJndiEjbNameMapping(String jndiName) {
		throw new UnsupportedOperationException("TODO");
	}
}
