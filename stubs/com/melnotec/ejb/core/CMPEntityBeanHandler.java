// STAND-IN for the entity-bean persistence engine (not in this server: entity beans are refused at start).
package com.melnotec.ejb.core;

public interface CMPEntityBeanHandler {

	int getPkWaitingThreadCount();
}
