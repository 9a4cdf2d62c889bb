/*
 * A checked exception that carries only a message.
 */
package com.melnotec.j2ee.deploy.handler.util;

public class UnsupportedConfigException extends Exception {

	public UnsupportedConfigException(String message) {
		super(message);
	}
}
