/*
 * Wraps the JVM's platform MBean server, derives names for MBeans under a root name, and builds
 * typed proxies for registered MBeans.
 */
package com.melnotec.services.admin.spi;

import java.lang.management.ManagementFactory;

import javax.management.*;

/**
 * The server's agent over the platform MBean server.
 */
public class MBeanServerAgent {

	private MBeanServer server = ManagementFactory.getPlatformMBeanServer();

	public MBeanServer getMBeanServer() {
		return server;
	}

	/**
	 * The name keeps the root's domain and quotes its whole key list, e.g. root
	 * melnotec:type=J2EEServer and a com.x.Foo object give
	 * melnotec:type=Foo,root="type=J2EEServer". Any failure becomes IllegalArgumentException.
	 */
	public ObjectName generateObjectName(ObjectName root, Object mbean) {
		try {
			String type = mbean.getClass().getName();
			type = type.substring(type.lastIndexOf('.') + 1);
			return new ObjectName(root.getDomain() + ":type=" + type + ",root=" + ObjectName.quote(root.getKeyPropertyListString()));
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot make an object name for " + mbean + ": " + e);
		}
	}

	/**
	 * Walks from the registered class up its superclasses and proxies the first directly declared
	 * interface whose name ends in "MBean"; interfaces inherited by interfaces are not searched.
	 */
	public Object getProxy(ObjectName name) throws Exception {
		Class c = Class.forName(server.getMBeanInfo(name).getClassName());
		for (; c != null; c = c.getSuperclass()) {
			Class[] interfaces = c.getInterfaces();
			for (int i = 0; i < interfaces.length; i++) {
				if (interfaces[i].getName().endsWith("MBean"))
					return JMX.newMBeanProxy(server, name, interfaces[i]);
			}
		}
		throw new IllegalArgumentException("No MBean interface for " + name);
	}
}
