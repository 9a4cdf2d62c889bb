package com.melnotec.ejb;

import com.melnotec.ejb.core.BeanHandler;

/** The bean handlers of the bound EJB 1.1 beans, by JNDI name. */
public interface PoolManager {

	void addBeanHandler(String jndiName, BeanHandler beanHandler);

	/** throws IllegalArgumentException for a name not bound */
	BeanHandler getBeanHandler(String jndiName);

	/** sets the bean's maximum pool size; returns the maximum now in force */
	int modifyBeanPoolSize(String jndiName, int poolSize);

	/** forgets the bean */
	void removeEJBProperty(String jndiName);
}
