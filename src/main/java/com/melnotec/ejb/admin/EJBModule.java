/*
 * Reports, for one EJB jar of an application, one statistics line per bean, followed by the
 * application's count of refused transaction requests.
 */
package com.melnotec.ejb.admin;

import com.melnotec.ejb.EJBContainer;
import com.melnotec.ejb.util.TransactionUtil;
import com.melnotec.services.ejb.spi.admin.EJBModuleMBean;
import com.melnotec.services.framework.ServiceContext;
import com.melnotec.util.j2ee.xml.*;

import java.util.Iterator;

/** An EJB jar of a started application; its bean statistics come from EJBContainer.getEJBStatsData. */
public class EJBModule implements EJBModuleMBean {

	private String appName;
	private Ejb20Module module;
	private DeployModule deployModule;
	private ServiceContext serviceContext;

	public EJBModule(String appName, Ejb20Module module, DeployModule deployModule, ServiceContext serviceContext) {
		this.appName = appName;
		this.module = module;
		this.deployModule = deployModule;
		this.serviceContext = serviceContext;
	}

	public String getModuleName() {
		return module.getModuleName();
	}

	public String getBeanStatistics() {
		EJBContainer container = (EJBContainer) serviceContext.getService("EJBService");
		StringBuffer sb = new StringBuffer();
		for (Iterator it = module.getAllEjbNames().iterator(); it.hasNext();) {
			String ejbName = (String) it.next();
			// The cast needs the deploy module to be a DefaultDeployModule, or a
			// ClassCastException ends the report.
			String jndiName = ((DefaultDeployModule) deployModule).getJNDIName(module.getModuleName(), ejbName);
			// Message-driven beans always get the container's statistics; other beans get them
			// only when the container's JNDI map holds their name. For example, jar m.jar with
			// bean A under an unbound name a gives "m.jar A (a): not started".
			sb.append(module.getModuleName()).append(' ').append(ejbName).append(" (").append(jndiName).append("): ")
				.append(module.isMDB(ejbName) || container.getJNDIBeanDetailsMap().containsKey(jndiName) ? container
				.getEJBStatsData(jndiName, appName, ejbName, module) : "not started").append('\n');
		}
		// The last line has no trailing newline.
		return sb.append("Transaction requests refused: ").append(TransactionUtil.getRefusedCount(appName)).toString();
	}
}
