/*
 * Keeps one shared instance whose getCurrentStatus asks the JVM's thread management bean for
 * deadlocked threads and writes one line per thread, naming the lock it waits for and that lock's
 * owner.
 */
package com.melnotec.util.thread;

import java.lang.management.*;

/** Reports the threads of the server that wait for each other's locks. */
public class DeadlockDetectionMatrix {

	private static final DeadlockDetectionMatrix matrix = new DeadlockDetectionMatrix();

	public static DeadlockDetectionMatrix getDeadlockDetectionMatrix() {
		return matrix;
	}

	public String getCurrentStatus() {
		ThreadMXBean mx = ManagementFactory.getThreadMXBean();
		// The bean answers null, not an empty array, when no thread is deadlocked.
		long[] ids = mx.findDeadlockedThreads();
		if (ids == null)
			return "No deadlocked threads";
		StringBuffer sb = new StringBuffer();
		ThreadInfo[] infos = mx.getThreadInfo(ids);
		for (int i = 0; i < infos.length; i++) {
			// An entry is null when its thread has ended since the ids were taken.
			if (infos[i] != null) {
				sb.append(infos[i].getThreadName()).append(" waits for ").append(infos[i].getLockName())
					.append(" held by ").append(infos[i].getLockOwnerName()).append('\n');
			}
		}
		return sb.toString();
	}
}
