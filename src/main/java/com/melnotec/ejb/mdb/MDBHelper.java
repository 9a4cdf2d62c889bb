/*
 * Collects one MDB's descriptor and deployment settings and opens its JMS connection: a topic or
 * queue connection, XA when the factory supports it. Callers get a proxy instead of the real
 * connection. The proxy forwards every call and, on the first start, creates the connection
 * consumer that feeds sessionPool. MDBUtil sets pool, sessionPool and threadPool after
 * construction, so sessionPool must be set before start is called on the proxy.
 */
package com.melnotec.ejb.mdb;

import com.melnotec.services.naming.spi.NamingService;
import com.melnotec.util.j2ee.xml.DefaultDeployModule;
import com.melnotec.util.j2ee.xml.Ejb20Module;
import com.melnotec.util.thread.ThreadPool;

import java.lang.reflect.*;
import java.util.Map;

import javax.jms.*;

/**
 * The settings and the JMS objects of one message-driven bean.
 */
public class MDBHelper implements InvocationHandler {

	/**
	 * type indexes this array and CONNECTIONS alike: 0 XA topic, 1 XA queue, 2 topic, 3 queue.
	 */
	private static final String[] TYPES = { "XATOPIC", "XAQUEUE", "TOPIC", "QUEUE" };

	private static final Class[] CONNECTIONS = { XATopicConnection.class, XAQueueConnection.class, TopicConnection.class,
			QueueConnection.class };

	String appName, jarName, ejbName, beanClassName, selector;

	ClassLoader classLoader;

	Connection connection, startingConnection;

	/**
	 * Set by the first consume, so later start calls create no second consumer.
	 */
	private boolean consuming;

	Destination destination;

	int type, sspMaxPoolSize;

	boolean containerManaged, durable;

	MDBPool pool;

	JMSServerSessionPool sessionPool;

	ThreadPool threadPool;

	MDBHelper(String appName, Ejb20Module module, String ejbName, DefaultDeployModule deployModule,
			ClassLoader classLoader, NamingService naming) throws Exception {
		this.appName = appName;
		this.jarName = module.getModuleName();
		this.ejbName = ejbName;
		this.classLoader = classLoader;
		beanClassName = module.getClassName(ejbName);
		selector = module.getMessageSelector(ejbName);
		// Anything but exactly Bean, including a missing type, counts as container-managed.
		containerManaged = !"Bean".equals(module.getTransactionType(ejbName));
		Object factory = naming.lookup(deployModule.getConnectionFactory(jarName, ejbName));
		destination = (Destination) naming.lookup(deployModule.getDestinationLink(jarName, ejbName));
		// Only the exact type javax.jms.Topic chooses a topic; any other value, or none, gives a
		// queue, and durable stays false.
		if ("javax.jms.Topic".equals(module.getMessageDestinationType(ejbName))) {
			durable = "Durable".equals(module.getSubscriptionDurability(ejbName));
			// A factory implementing the XA interface gives type 0, anything else gives 2 and must
			// then be a TopicConnectionFactory for the cast.
			type = factory instanceof XATopicConnectionFactory ? 0 : 2;
			connection = type == 0 ? ((XATopicConnectionFactory) factory).createXATopicConnection()
					: ((TopicConnectionFactory) factory).createTopicConnection();
		} else {
			type = factory instanceof XAQueueConnectionFactory ? 1 : 3;
			connection = type == 1 ? ((XAQueueConnectionFactory) factory).createXAQueueConnection()
					: ((QueueConnectionFactory) factory).createQueueConnection();
		}
		// The proxy implements only the interface selected by type, so callers see the
		// connection's own kind.
		startingConnection = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
				new Class[] { CONNECTIONS[type] }, this);
		Map sizes = deployModule.getBeanPoolSize(jarName);
		Integer max = sizes == null ? null : (Integer) sizes.get(ejbName);
		// Defaults to 10 when the deployment has no size map or no entry for this bean.
		sspMaxPoolSize = max == null ? 10 : max.intValue();
	}

	public String getBeanName() {
		return ejbName;
	}

	public Connection getConnection() {
		return startingConnection;
	}

	/**
	 * Forwards to the real connection and unwraps a target exception, so callers see the JMS
	 * exception itself.
	 */
	public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
		try {
			Object result = m.invoke(connection, args);
			// The consumer is created only after the real start has returned normally.
			if (m.getName().equals("start"))
				consume();
			return result;
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}

	/**
	 * Synchronized so concurrent starts create at most one consumer; a durable subscription is
	 * named by ejbName, and each session takes at most 1 message.
	 */
	private synchronized void consume() throws JMSException {
		if (consuming)
			return;
		consuming = true;
		if (durable)
			connection.createDurableConnectionConsumer((Topic) destination, ejbName, selector, sessionPool, 1);
		else
			connection.createConnectionConsumer(destination, selector, sessionPool, 1);
	}

	public int getSSPMinPoolSize() {
		// Never above 2: a maximum of 10 gives 2, a maximum of 1 gives 1.
		return Math.min(2, sspMaxPoolSize);
	}

	public int getSSPMaxPoolSize() {
		return sspMaxPoolSize;
	}

	public int type() {
		return type;
	}

	public boolean isContainerManaged() {
		return containerManaged;
	}

	public boolean isAutoAcknowledged() {
		return type < 2;
	}

	public boolean isTransactionRequired() {
		// Only XA types need a transaction, and only under container-managed transactions; a plain
		// topic (type 2) with container transactions needs none.
		return containerManaged && type < 2;
	}

	public boolean isDurable() {
		return durable;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		// Reads the bean pool's counters, so it relies on pool having been set by MDBUtil.
		buf.append("MDB                     = ").append(ejbName).append(" (").append(appName).append(";").append(jarName)
				.append(")\nDestination             = ").append(destination)
				.append("\nMessage selector        = ").append(selector)
				.append("\nConnection type         = ").append(TYPES[type])
				.append("\nTransactions            = ").append(containerManaged ? "Container" : "Bean")
				.append("\nDurable subscription    = ").append(durable)
				.append("\n[Server session pool]").append(sessionPool)
				.append("\n[Bean pool]\nCurrent pool size       = ").append(pool.size())
				.append("\nFree objects in pool    = ").append(pool.freeSize())
				.append("\nBeans created           = ").append(pool.getCumulativeObjCount())
				.append("\nBeans removed           = ").append(pool.getCumulativeDestroyedObjects());
		return buf.toString();
	}
}
