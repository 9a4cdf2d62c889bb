package com.melnotec.ejb.core;

import com.melnotec.ejb.runtime.BeanHandlerBase;

/** The remote objects of one EJB 1.1 bean: EJBBeanBinder defines this class anew for each bean, so that
 *  its static invalidateHandler() makes that bean's remote objects fail from then on. */
public class EJBObjectClass {

	public static BeanHandlerBase handler;

	public static void invalidateHandler() {
		if (handler != null)
			handler.invalidate();
		handler = null;
	}
}
