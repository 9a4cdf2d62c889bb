/*
 * Session bean used by the EJB tests as both stateless and stateful, with remote and local views;
 * a negative add stalls a call so a test can keep an instance busy, and ejbTimeout counts expiries
 * in a static field the tests read.
 */
package com.melnotec.ejb;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.TimedObject;
import javax.ejb.Timer;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

/** add(n) adds to the total (n < 0: sleeps -n ms); call(name) looks up java:comp/env/name. */
public class CounterBean implements SessionBean, TimedObject {

    public static volatile int fired;
    private SessionContext ctx;
    private int total;

    public void ejbCreate() {
    }

    public int add(int n) {
        try {
            // add(-600) sleeps 600 ms and adds nothing; add(3) does not sleep and adds 3.
            Thread.sleep(Math.max(-n, 0));
        } catch (InterruptedException e) {
        }
        return total += Math.max(n, 0);
    }

    public String call(String name) throws CreateException {
        // "app" raises an application CreateException that reaches the caller as is, while a
        // failed lookup is wrapped in EJBException and a remote caller sees a RemoteException.
        if (name.equals("app")) {
            throw new CreateException("app");
        }
        try {
            Object o = new InitialContext().lookup("java:comp/env/" + name);
            // A local home found under the name creates a fresh bean and adds 1, so a new stateful
            // Tally answers "1".
            return o instanceof CounterLocalHome ? "" + ((CounterLocalHome) PortableRemoteObject.narrow(o, CounterLocalHome.class)).create().add(1) : o.toString();
        } catch (javax.naming.NamingException e) {
            throw new EJBException(e);
        }
    }

    public void timer(long ms) {
        ctx.getTimerService().createTimer(ms, "t");
    }

    public void ejbTimeout(Timer timer) {
        fired++;
    }

    public void setSessionContext(SessionContext ctx) {
        this.ctx = ctx;
    }

    private void readObject(java.io.ObjectInputStream in) throws Exception {
        in.defaultReadObject();
        // Every deserialization of the bean takes 300 ms longer, widening the overlap of calls
        // that restore the same session.
        Thread.sleep(300);
    }

    public void ejbRemove() {
    }

    public void ejbActivate() {
    }

    public void ejbPassivate() {
    }
}
