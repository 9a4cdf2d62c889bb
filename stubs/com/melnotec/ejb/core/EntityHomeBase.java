// STAND-IN for the entity-bean persistence engine (not in this server: entity beans are refused at start).
package com.melnotec.ejb.core;

import java.util.Map;

public interface EntityHomeBase {

	Map getRegisteredRemoteObjects();

	void unregisterEJBObjects();
}
