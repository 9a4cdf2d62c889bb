/*
 * Local view of the counter bean with the same calls as Counter.
 */
package com.melnotec.ejb;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalObject;

public interface CounterLocal extends EJBLocalObject {

    int add(int n);

    String call(String name) throws CreateException;

    void timer(long ms);
}
