/*
 * addImplicitResource builds the JMS object for a declared type, makes sure the server's broker is
 * running and binds the object under bindName; removeImplicitResource only unbinds. Brokers
 * started here are kept by server name and shut down together by stopBrokers, which the resource
 * service calls when it stops.
 */
package com.melnotec.services.resource;

import com.melnotec.services.naming.spi.NamingService;
import com.melnotec.services.resource.spi.admin.JMSServerAdapterManagerMBean;
import com.melnotec.util.messages.PLogger;

import java.util.*;

import javax.jms.Session;
import javax.naming.NamingException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQXAConnectionFactory;
import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;

/**
 * Binds in naming the objects of the JMS servers: each server is an embedded,
 * non-persistent ActiveMQ broker named after it, reached at vm://server.
 */
public class JMSServerAdapterManager implements JMSServerAdapterManagerMBean {

	static PLogger pLogger = PLogger.getLogger(JMSServerAdapterManager.class.getName());

	private NamingService naming;

	/**
	 * Holds only brokers this class started; a broker already in ActiveMQ's registry is used but
	 * not recorded, so stopBrokers leaves it running.
	 */
	private Map brokers = new HashMap();

	JMSServerAdapterManager(NamingService naming) {
		this.naming = naming;
	}

	public void addImplicitResource(String serverName, String bindName, String targetName, String type)
			throws ResourceException {
		String url = "vm://" + serverName + "?broker.persistent=false";
		Object resource;
		// Queues and topics are named by targetName; the connection factories ignore it and
		// connect through the URL, queue and topic factories being the same class.
		if (type.equals("javax.jms.Queue"))
			resource = new ActiveMQQueue(targetName);
		else if (type.equals("javax.jms.Topic"))
			resource = new ActiveMQTopic(targetName);
		else if (type.equals("javax.jms.QueueConnectionFactory") || type.equals("javax.jms.TopicConnectionFactory"))
			resource = new ActiveMQConnectionFactory(url);
		else if (type.equals("javax.jms.XAQueueConnectionFactory") || type.equals("javax.jms.XATopicConnectionFactory")) {
			// no transaction manager enlists the XA sessions: they acknowledge by themselves
			ActiveMQXAConnectionFactory factory = new ActiveMQXAConnectionFactory(url);
			factory.setXaAckMode(Session.AUTO_ACKNOWLEDGE);
			resource = factory;
		} else
			throw new ResourceException("Unknown JMS resource type " + type + " for " + bindName, null);
		try {
			// The broker starts before the binding, so it exists by the time the name can be
			// looked up.
			startBroker(serverName);
			naming.bind(bindName, resource);
		} catch (Exception e) {
			throw new ResourceException("Could not bind " + bindName + " of the JMS server " + serverName + ": " + e, e);
		}
		pLogger.debug("bound {0} as {1}", bindName, resource);
	}

	public void removeImplicitResource(String bindName) throws ResourceException {
		// The broker is left running; it stops only in stopBrokers.
		try {
			naming.unbindJndiNames(Collections.singletonList(bindName));
		} catch (NamingException e) {
			throw new ResourceException("Could not unbind " + bindName + ": " + e, e);
		}
	}

	private synchronized void startBroker(String serverName) throws Exception {
		if (brokers.containsKey(serverName) || BrokerRegistry.getInstance().lookup(serverName) != null)
			return;
		BrokerService broker = new BrokerService();
		broker.setBrokerName(serverName);
		broker.setPersistent(false);
		// JMX and the shutdown hook are off, so stopping the broker falls to stopBrokers.
		broker.setUseJmx(false);
		broker.setUseShutdownHook(false);
		broker.start();
		// Recorded only after start succeeds, so a failed start is retried on the next call.
		brokers.put(serverName, broker);
	}

	/**
	 * Shares startBroker's lock; a broker that fails to stop is logged and the rest are still
	 * stopped before the map is cleared.
	 */
	synchronized void stopBrokers() {
		for (Iterator it = brokers.values().iterator(); it.hasNext();) {
			try {
				((BrokerService) it.next()).stop();
			} catch (Exception e) {
				pLogger.logThrowable(e);
			}
		}
		brokers.clear();
	}
}
