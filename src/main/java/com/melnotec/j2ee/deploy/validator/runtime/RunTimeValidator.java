/*
 * Validates a deployed application against the running server and gathers every problem into one
 * response instead of stopping at the first. It first looks up each of the deploy module's JNDI
 * names and reports those that already resolve. It then walks every bean of every EJB module. For
 * message-driven beans it checks the destination and connection-factory links, and for every bean
 * it checks each resource-ref and resource-env-ref link.
 */
package com.melnotec.j2ee.deploy.validator.runtime;

import com.melnotec.services.j2ee.spi.ApplicationObject;
import com.melnotec.services.j2ee.spi.EJBJARMetaInfo;
import com.melnotec.util.j2ee.xml.DefaultDeployModule;
import com.melnotec.util.j2ee.xml.Ejb20Module;
import com.melnotec.util.validator.*;
import com.melnotec.util.xml.XMLUtil;

import java.util.Iterator;
import java.util.Properties;

import javax.naming.*;

import org.w3c.dom.Element;

/**
 * Checks what an application needs of the running server: its JNDI names are free, its JMS and
 * resource links name their server (server#jndi-name).
 */
public class RunTimeValidator implements Validator {

	private ApplicationObject appObject;

	public RunTimeValidator(ApplicationObject appObject) {
		this.appObject = appObject;
	}

	public AbstractResponse validate(Properties props) throws ValidationException {
		AbstractResponse response = new AbstractResponse();
		DefaultDeployModule deployModule = (DefaultDeployModule) appObject.getDeployModule();
		try {
			Context context = new InitialContext();
			for (Iterator it = deployModule.getJNDINames().iterator(); it.hasNext();) {
				String jndiName = (String) it.next();
				try {
					// A successful lookup means the name is taken. A NamingException means the
					// name is free and is ignored, so only creating or closing the context can
					// abort validation.
					context.lookup(jndiName);
					response.add(1, (String) deployModule.getBeanJndiNameJarNameMapping().get(jndiName),
							deployModule.getJndiEjbNameMapping(jndiName), "JNDI name " + jndiName
									+ " is already bound by another application");
				} catch (NamingException free) {
				}
			}
			context.close();
		} catch (NamingException e) {
			throw new ValidationException("Naming service not available: " + e);
		}
		EJBJARMetaInfo[] jars = appObject.getEJBJARMetaInfo();
		for (int i = 0; jars != null && i < jars.length; i++) {
			String jar = jars[i].getName();
			Ejb20Module module = (Ejb20Module) jars[i].getEJBModule();
			for (Iterator it = module.getAllEjbNames().iterator(); it.hasNext();) {
				String ejbName = (String) it.next();
				if (module.isMDB(ejbName)) {
					checkLink(response, jar, ejbName, "destination", deployModule.getDestinationLink(jar, ejbName));
					checkLink(response, jar, ejbName, "connection factory", deployModule.getConnectionFactory(jar, ejbName));
				}
				for (Iterator refs = module.getResourceReferences(ejbName).iterator(); refs.hasNext();) {
					String name = XMLUtil.getChildText((Element) refs.next(), "res-ref-name");
					checkLink(response, jar, ejbName, "resource-ref " + name, deployModule.getEjbResourceMapLink(jar, ejbName, name));
				}
				for (Iterator refs = module.getResEnvRefernces(ejbName).iterator(); refs.hasNext();) {
					String name = XMLUtil.getChildText((Element) refs.next(), "resource-env-ref-name");
					checkLink(response, jar, ejbName, "resource-env-ref " + name, deployModule.getResEnvRefLink(jar, ejbName, name));
				}
			}
		}
		return response;
	}

	private void checkLink(AbstractResponse response, String jar, String ejbName, String what, String link) {
		// A link needs text before its first '#'. Null, "jms/q" (no '#') and "#jms/q" ('#' at
		// index 0) are reported, while "srv#jms/q" passes.
		if (link == null || link.indexOf('#') < 1)
			response.add(1, jar, ejbName, what + " link " + link + " names no server (server#jndi-name)");
	}
}
