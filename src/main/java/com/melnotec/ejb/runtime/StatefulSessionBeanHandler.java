package com.melnotec.ejb.runtime;

/** The runtime of an EJB 2.0 stateful session bean. */
public class StatefulSessionBeanHandler extends BeanHandlerBase {
}
