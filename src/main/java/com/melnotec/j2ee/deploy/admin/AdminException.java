/*
 * A checked exception that carries only a message.
 */
package com.melnotec.j2ee.deploy.admin;

public class AdminException extends Exception {

	public AdminException(String message) {
		super(message);
	}
}
