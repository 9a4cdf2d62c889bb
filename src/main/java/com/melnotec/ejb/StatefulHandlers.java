/*
 * Keeps a static registry of stateful bean handlers and a timer that calls expire with the current
 * time on each handler, starting one second after the first registration and then every second.
 * The timer is created on the first add and cancelled when the registry becomes empty.
 * expireSessions copies the handlers under the class lock and calls expire outside it, so a slow
 * expire does not block registration.
 */
package com.melnotec.ejb;

import com.melnotec.ejb.runtime.BeanHandlerBase;

import java.util.*;

/** The bound stateful session beans, by JNDI name: every second their sessions unused for longer than the
 *  bean's session timeout are dropped. */
public class StatefulHandlers {

	private static final Map handlers = new HashMap();
	private static Timer timer;

	public static synchronized void addStatefulHandler(String jndiName, BeanHandlerBase handler) {
		handlers.put(jndiName, handler);
		if (timer == null) {
			// A daemon timer thread, so it never keeps the JVM alive.
			timer = new Timer("StatefulSessionTimeouts", true);
			timer.schedule(new TimerTask() {
				public void run() {
					expireSessions();
				}
			}, 1000, 1000);
		}
	}

	public static synchronized void removeStatefulHandler(String jndiName) {
		handlers.remove(jndiName);
		if (handlers.isEmpty() && timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public static synchronized void clear() {
		handlers.clear();
		// The key passed makes no difference: with the map already empty, this call only cancels
		// the timer.
		removeStatefulHandler("");
	}

	static void expireSessions() {
		Object[] all;
		synchronized (StatefulHandlers.class) {
			all = handlers.values().toArray();
		}
		long now = System.currentTimeMillis();
		for (int i = 0; i < all.length; i++)
			((BeanHandlerBase) all[i]).expire(now);
	}
}
