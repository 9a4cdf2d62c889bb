package com.melnotec.util.pool;

/**
 * Makes and destroys the objects of a pool.
 */
public interface ObjectFactory {

	Object create() throws Exception;

	void destroyObject(Object object);
}
