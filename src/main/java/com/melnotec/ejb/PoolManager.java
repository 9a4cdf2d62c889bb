package com.melnotec.ejb;

import com.melnotec.ejb.core.BeanHandler;

/** The bean handlers of the bound EJB 1.1 beans, by JNDI name. */
public interface PoolManager {

	void addBeanHandler(String jndiName, BeanHandler beanHandler);

	BeanHandler getBeanHandler(String jndiName);

	int modifyBeanPoolSize(String jndiName, int poolSize);

	void removeEJBProperty(String jndiName);
}
