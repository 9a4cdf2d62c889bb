/*
 * Stands for one timer and its handle by id. Every accessor first looks the id up in the
 * TimerServiceImpl registered as TimerService in EJBRuntimeRepository and reads from the timer
 * found there, so a copy or a handle always sees the current state. Equality and hash code use
 * only the id.
 */
package com.melnotec.ejb.timer;

import com.melnotec.ejb.util.EJBRuntimeRepository;

import java.io.Serializable;
import java.util.*;

import javax.ejb.*;
import javax.ejb.Timer;

/** An EJB timer of a bean (and its own handle), kept in the application's timers file. */
public class TimerImpl implements Timer, TimerHandle {

	String id, appName, jndiName;
	Serializable info;
	long next, interval;
	transient TimerTask task;

	TimerImpl(String id, String appName, String jndiName, Serializable info, long next, long interval) {
		this.id = id;
		this.appName = appName;
		this.jndiName = jndiName;
		this.info = info;
		this.next = next;
		this.interval = interval;
	}

	private static TimerServiceImpl service() {
		return (TimerServiceImpl) EJBRuntimeRepository.get("TimerService");
	}

	/**
	 * Throws NoSuchObjectLocalException when no timer service is registered or the service no
	 * longer holds this id.
	 */
	private TimerImpl live() {
		TimerImpl timer = service() == null ? null : service().getTimer(id);
		if (timer == null)
			throw new NoSuchObjectLocalException("The timer was cancelled or has expired");
		return timer;
	}

	public void cancel() {
		service().cancel(live());
	}

	public long getTimeRemaining() {
		// Clamped at zero once the next timeout has passed.
		return Math.max(live().next - System.currentTimeMillis(), 0);
	}

	public Date getNextTimeout() {
		return new Date(live().next);
	}

	public Serializable getInfo() {
		return live().info;
	}

	public TimerHandle getHandle() {
		return live();
	}

	public Timer getTimer() {
		return live();
	}

	public boolean equals(Object o) {
		return o instanceof TimerImpl && ((TimerImpl) o).id.equals(id);
	}

	public int hashCode() {
		return id.hashCode();
	}
}
