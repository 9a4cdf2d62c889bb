/*
 * Contract of the server's name space; JMSServerAdapterManager binds its queues, topics and
 * factories through bind and removes them one at a time through unbindJndiNames, which takes a
 * list of names.
 */
package com.melnotec.services.naming.spi;

import com.melnotec.services.framework.Service;

import java.util.List;
import java.util.Properties;

import javax.naming.NamingException;

/**
 * The naming service: the server's JNDI name space.
 */
public interface NamingService extends Service {

	void bind(String name, Object value) throws NamingException;

	Object lookup(String name) throws NamingException;

	void bindReference(String appName, String jarName, String ejbName, String refName, String link, Properties props)
			throws NamingException;

	void unbindJndiNames(List names) throws NamingException;

	void unbindApplication(String appName) throws NamingException;

	void clearLocalCache();
}
