package com.melnotec.services.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

/**
 * The java.naming.factory.initial of the server: contexts over the running naming service.
 */
public class MelnotecInitialContextFactory implements InitialContextFactory {

	public Context getInitialContext(Hashtable environment) {
		return new MelnotecContext(environment, "");
	}
}
