/*
 * Reads node settings from the loaded properties on each call.
 */
package com.melnotec.services.framework;

import java.util.Properties;

/**
 * The settings of this server node (node/config/node.properties).
 */
public class NodeInfo {

	private Properties props;

	public NodeInfo(Properties props) {
		this.props = props;
	}

	public boolean isCluster() {
		// A missing key means false; only "true", in any case, gives true.
		return Boolean.valueOf(props.getProperty("cluster", "false")).booleanValue();
	}

	public int getClassFileServerPort() {
		// Missing gives 0; surrounding blanks are trimmed, and a non-number throws
		// NumberFormatException.
		return Integer.parseInt(props.getProperty("classfileserver.port", "0").trim());
	}

	public int getNamingPort() {
		return Integer.parseInt(props.getProperty("naming.port", "0").trim());
	}
}
