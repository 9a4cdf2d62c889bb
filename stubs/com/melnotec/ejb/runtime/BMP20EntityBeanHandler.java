// STAND-IN for the entity-bean persistence engine (not in this server: entity beans are refused at start).
package com.melnotec.ejb.runtime;

public interface BMP20EntityBeanHandler {

	int getPkWaitingThreadCount();
}
