// STAND-IN for the entity-bean cache's start-up work (entity beans are not in this server): nothing to do.
package com.melnotec.ejb.cache;

import com.melnotec.services.j2ee.spi.ApplicationObject;

public class EJBApplicationStartedListener {

	public void applicationStarted(ApplicationObject appObj) {
	}
}
