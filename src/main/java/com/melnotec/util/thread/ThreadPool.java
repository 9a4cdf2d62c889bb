/*
 * Queues tasks in a shared list and runs them on daemon workers that run starts on demand, up to
 * max. The list and every counter are guarded by the pool's monitor. Each worker loops in work,
 * taking tasks first in, first out, and running them outside the lock.
 */
package com.melnotec.util.thread;

import com.melnotec.util.messages.PLogger;

import java.util.LinkedList;

/** Runs tasks on between min and max daemon threads; a thread idle for idleSeconds ends while more than min run. */
public class ThreadPool {

	static PLogger pLogger = PLogger.getLogger(ThreadPool.class.getName());

	private int min, max, idleMillis, threads, idle;

	private LinkedList tasks = new LinkedList();

	private boolean closed;

	public ThreadPool(int min, int max, int idleSeconds) {
		this.max = Math.max(1, max);
		this.min = Math.min(Math.max(0, min), this.max);
		this.idleMillis = idleSeconds * 1000;
	}

	public synchronized void run(Runnable task) {
		if (closed)
			throw new IllegalStateException("ThreadPool closed");
		tasks.addLast(task);
		// A thread is added only when queued tasks outnumber waiting workers; for example, with
		// idle 1 and two queued tasks, one thread starts.
		if (tasks.size() > idle && threads < max) {
			threads++;
			Thread t = new Thread(new Runnable() {
				public void run() {
					work();
				}
			}, "ThreadPool-" + threads);
			t.setDaemon(true);
			t.start();
		}
		notify();
	}

	public synchronized void close() {
		closed = true;
		notifyAll();
	}

	private void work() {
		while (true) {
			Runnable task;
			synchronized (this) {
				long end = System.currentTimeMillis() + idleMillis;
				while (tasks.isEmpty()) {
					long left = end - System.currentTimeMillis();
					// Only an empty queue reaches this test, so close lets workers finish the
					// queued tasks before they end.
					if (closed || (left <= 0 && threads > min)) {
						threads--;
						return;
					}
					idle++;
					try {
						// A worker kept alive for min waits a full idle period again; an
						// idleSeconds of 0 makes wait(0) block until notified.
						wait(left > 0 ? left : idleMillis);
					} catch (InterruptedException e) {
						// Interrupting any worker closes the whole pool.
						closed = true;
					}
					idle--;
				}
				task = (Runnable) tasks.removeFirst();
			}
			try {
				task.run();
			} catch (Throwable th) {
				pLogger.logThrowable(th);
			}
		}
	}
}
