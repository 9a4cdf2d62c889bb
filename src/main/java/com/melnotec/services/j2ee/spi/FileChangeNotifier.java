/*
 * Constructing an instance starts its daemon thread at once, and watchers live in one static list
 * shared by every instance, so addWatcher needs no instance and stopThread empties the list for
 * all of them.
 */
package com.melnotec.services.j2ee.spi;

import com.melnotec.services.framework.ServiceContext;
import com.melnotec.util.messages.PLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The deploy service's watch thread: once a second it runs each watcher (a check for changed
 * files, such as the AutoDeployer's) until stopThread().
 */
public class FileChangeNotifier implements Runnable {

	private static PLogger logger = PLogger.getLogger(FileChangeNotifier.class.getName());

	private static final long INTERVAL = 1000;

	private static List watchers = new ArrayList();

	/**
	 * Volatile so the watch thread sees stopThread's write without locking.
	 */
	private volatile boolean running = true;

	private Thread thread;

	public FileChangeNotifier(ServiceContext serviceContext) {
		thread = new Thread(this, "FileChangeNotifier");
		thread.setDaemon(true);
		thread.start();
	}

	public static synchronized void addWatcher(Runnable watcher) {
		watchers.add(watcher);
	}

	public void run() {
		while (running) {
			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				return;
			}
			Object[] ws;
			synchronized (FileChangeNotifier.class) {
				// Copied under the class lock that addWatcher also holds, so watchers run without
				// the lock and may be added meanwhile.
				ws = watchers.toArray();
			}
			for (int i = 0; i < ws.length && running; i++) {
				try {
					((Runnable) ws[i]).run();
				} catch (Throwable th) {
					logger.logMessage("DEPLOY9999", "File watcher failed", th);
				}
			}
		}
	}

	public void stopThread() {
		running = false;
		// Interrupting wakes the sleep, so run returns at once instead of after the next interval.
		thread.interrupt();
		synchronized (FileChangeNotifier.class) {
			watchers.clear();
		}
	}
}
