/*
 * Stateless session bean for the deploy tests; hello prefixes "Hello ", so "you" gives "Hello
 * you", and its life-cycle callbacks do nothing.
 */
package com.melnotec.j2ee.deploy.testapp;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class HelloBean implements SessionBean {

	public void ejbCreate() {
	}

	public String hello(String name) {
		return "Hello " + name;
	}

	public void setSessionContext(SessionContext ctx) {
	}

	public void ejbRemove() {
	}

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}
}
