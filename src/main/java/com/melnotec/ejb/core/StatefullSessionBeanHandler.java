package com.melnotec.ejb.core;

/** The runtime of an EJB 1.1 stateful session bean. */
public class StatefullSessionBeanHandler extends BeanHandlerImplBase {
}
