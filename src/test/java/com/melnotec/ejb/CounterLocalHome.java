/*
 * Local home whose create gives a new local counter bean.
 */
package com.melnotec.ejb;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface CounterLocalHome extends EJBLocalHome {

    CounterLocal create() throws CreateException;
}
