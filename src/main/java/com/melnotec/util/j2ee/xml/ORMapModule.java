package com.melnotec.util.j2ee.xml;

/**
 * The object-relational mapping of an application's entity beans.
 */
public interface ORMapModule {
}
