/*
 * Keeps objects from an ObjectFactory for reuse: getObject hands out a free one, creates one while
 * the count is below the maximum, or else waits, and release returns it and wakes one waiter. size
 * counts every live object, free and in use, and create and destroy keep it and the cumulative
 * counters in step. When REFRESH_INTERVAL is above zero, a task on a daemon timer shared by all
 * pools destroys free objects down to the minimum at that interval. All mutable state is read and
 * written under the pool's monitor.
 */
package com.melnotec.util.pool;

import java.util.*;

/** A pool of MIN_SIZE to MAX_SIZE objects of a factory. */
public class ShrinkingPool {

	/**
	 * Shared by every pool and created lazily under the class lock, so one daemon thread runs all
	 * shrink tasks and does not keep the JVM alive.
	 */
	private static Timer timer;

	private String name;

	private ObjectFactory factory;

	/**
	 * size counts objects made and not yet destroyed, handed out or free; shrink stops at minSize.
	 */
	private int minSize, maxSize, size;

	private long created, destroyed;

	private LinkedList free = new LinkedList();

	private TimerTask shrinker;

	public ShrinkingPool(ObjectFactory factory, Properties props) throws InstantiationException {
		this(factory.getClass().getName(), factory, props);
	}

	public ShrinkingPool(String name, ObjectFactory factory, Properties props) throws InstantiationException {
		this.name = name;
		this.factory = factory;
		int refresh;
		try {
			minSize = Integer.parseInt(props.getProperty("MIN_SIZE", "0").trim());
			maxSize = Integer.parseInt(props.getProperty("MAX_SIZE", "10").trim());
			refresh = Integer.parseInt(props.getProperty("REFRESH_INTERVAL", "0").trim());
		} catch (NumberFormatException e) {
			throw new InstantiationException(name + ": pool sizes must be numbers: " + e.getMessage());
		}
		// For example MIN_SIZE 5 with MAX_SIZE 3, or MAX_SIZE 0, is refused before any object is
		// made.
		if (minSize < 0 || maxSize < 1 || minSize > maxSize || refresh < 0)
			throw new InstantiationException(name + ": invalid pool sizes MIN_SIZE " + minSize + " MAX_SIZE " + maxSize
					+ " REFRESH_INTERVAL " + refresh);
		try {
			for (int i = 0; i < minSize; i++)
				free.addLast(create());
		} catch (Exception e) {
			// Undoes a partly filled pool: if the third create fails with MIN_SIZE 3, the two made
			// earlier are destroyed before the exception is rethrown.
			while (!free.isEmpty())
				destroy(free.removeFirst());
			throw new InstantiationException(name + ": " + e);
		}
		if (refresh > 0) {
			shrinker = new TimerTask() {
				public void run() {
					shrink();
				}
			};
			synchronized (ShrinkingPool.class) {
				if (timer == null)
					timer = new Timer("ShrinkingPool", true);
				// The interval is in seconds: REFRESH_INTERVAL 30 runs shrink first after 30000 ms
				// and then every 30000 ms.
				timer.schedule(shrinker, refresh * 1000L, refresh * 1000L);
			}
		}
	}

	private Object create() throws Exception {
		Object o = factory.create();
		size++;
		created++;
		return o;
	}

	private void destroy(Object o) {
		size--;
		destroyed++;
		factory.destroyObject(o);
	}

	public synchronized Object getObject() throws Exception {
		// Loops because a woken thread may find the freed object already taken; with maxSize 2 and
		// both out, a third caller waits here until a release.
		while (free.isEmpty()) {
			if (size < maxSize)
				return create();
			wait();
		}
		return free.removeFirst();
	}

	public synchronized void release(Object o) {
		// size exceeds maxSize only after setMaxPoolSize lowered the limit while objects were out,
		// so those returns are destroyed, not kept.
		if (size > maxSize)
			destroy(o);
		else
			free.addLast(o);
		notify();
	}

	synchronized void shrink() {
		while (size > minSize && !free.isEmpty())
			destroy(free.removeFirst());
	}

	public synchronized void close() {
		if (shrinker != null)
			shrinker.cancel();
		while (!free.isEmpty())
			destroy(free.removeFirst());
	}

	public synchronized void setMaxPoolSize(int max) {
		// A max below 1 becomes 1, and the minimum is pulled down so shrink never aims above the
		// maximum.
		maxSize = Math.max(max, 1);
		if (minSize > maxSize)
			minSize = maxSize;
		// Only free objects can go now; ones in use are trimmed as they come back through release.
		while (size > maxSize && !free.isEmpty())
			destroy(free.removeFirst());
		// All waiters wake, since a raised maximum may let several of them create objects at once.
		notifyAll();
	}

	public synchronized int getMaxPoolSize() {
		return maxSize;
	}

	public synchronized int getMinPoolSize() {
		return minSize;
	}

	public synchronized int size() {
		return size;
	}

	public synchronized int freeSize() {
		return free.size();
	}

	public synchronized int inUseSize() {
		return size - free.size();
	}

	public synchronized long getCumulativeObjCount() {
		return created;
	}

	public synchronized long getCumulativeDestroyedObjects() {
		return destroyed;
	}

	public String toString() {
		return name;
	}
}
