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

	/**
	 * Binds java:comp/env/refName for the bean ejbName of the jar jarName of the
	 * application appName, to the name link (of the given props' "type").
	 */
	void bindReference(String appName, String jarName, String ejbName, String refName, String link, Properties props)
			throws NamingException;

	void unbindJndiNames(List names) throws NamingException;

	void unbindApplication(String appName) throws NamingException;

	void clearLocalCache();
}
