// STAND-IN for the Melnotec JMS server behind JMSConnection (not rebuilt): a
// client's connection is handed on to the embedded ActiveMQ broker of the
// server name, so that all messages of the server go through that broker.
package com.melnotec.jms.server;

import javax.jms.JMSException;

import org.apache.activemq.*;

public class JMSServer {

	public static ActiveMQConnection connect(String serverName, String clientID)
			throws JMSException {
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("vm://"
				+ serverName + "?broker.persistent=false");
		factory.setTrustAllPackages(true);
		RedeliveryPolicy policy = factory.getRedeliveryPolicy();
		policy.setInitialRedeliveryDelay(0);
		policy.setRedeliveryDelay(0);
		ActiveMQConnection connection = (ActiveMQConnection) factory
				.createConnection();
		if (clientID != null)
			connection.setClientID(clientID);
		return connection;
	}
}
