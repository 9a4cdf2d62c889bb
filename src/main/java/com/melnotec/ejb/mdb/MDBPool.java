/*
 * Pools an MDB's bean instances in a ShrinkingPool named after the bean. Its factory loads the
 * bean class through the bean's class loader, instantiates it, gives it a SessionContextImpl for
 * the application, and invokes its no-argument ejbCreate by reflection. Destroying an instance
 * calls ejbRemove and logs any exception instead of propagating it.
 */
package com.melnotec.ejb.mdb;

import com.melnotec.ejb.runtime.SessionContextImpl;
import com.melnotec.util.pool.ObjectFactory;
import com.melnotec.util.pool.ShrinkingPool;

import java.util.Properties;

import javax.ejb.MessageDrivenBean;

/**
 * The bean instances of an MDB, made with setMessageDrivenContext and
 * ejbCreate, removed with ejbRemove.
 */
public class MDBPool extends ShrinkingPool {

	MDBPool(final MDBHelper helper, Properties props) throws InstantiationException {
		super(helper.ejbName + "[MDBPool]", new ObjectFactory() {
			public Object create() throws Exception {
				Class beanClass = helper.classLoader.loadClass(helper.beanClassName);
				// The bean class must implement MessageDrivenBean and have a no-argument
				// constructor; ejbCreate is found with getMethod, so it must be public.
				MessageDrivenBean bean = (MessageDrivenBean) beanClass.newInstance();
				bean.setMessageDrivenContext(new SessionContextImpl(helper.appName));
				beanClass.getMethod("ejbCreate", new Class[0]).invoke(bean, new Object[0]);
				return bean;
			}

			public void destroyObject(Object bean) {
				try {
					((MessageDrivenBean) bean).ejbRemove();
				} catch (Exception e) {
					// Logged through MDBHandler's logger so that the pool's destroy call returns
					// normally.
					MDBHandler.pLogger.logMessage("EJB50081", "ejbRemove failed in the MDB " + helper.ejbName, e);
				}
			}
		}, props);
	}
}
