/*
 * Returns the deepest cause's toString for a RemoteException, or its own message when it has no
 * cause.
 */
package com.melnotec.util.exception;

import java.rmi.RemoteException;

/** Helpers for exceptions. */
public class ThrowableHandler {

	public static String getMessage(RemoteException re) {
		Throwable t = re;
		while (t.getCause() != null)
			t = t.getCause();
		return t == re ? re.getMessage() : t.toString();
	}
}
