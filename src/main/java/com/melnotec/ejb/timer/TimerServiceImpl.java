/*
 * Schedules EJB timers on one daemon java.util.Timer and saves each application's timers to a file
 * so restartTimers can arm them again. An instance built from a ServiceContext is the service: it
 * owns the scheduler and the timer map. An instance built from a service, application and JNDI
 * name is a bean's view that creates and lists timers through that service.
 */
package com.melnotec.ejb.timer;

import com.melnotec.ejb.StatefulHandlers;
import com.melnotec.ejb.runtime.BeanHandlerBase;
import com.melnotec.ejb.util.*;
import com.melnotec.services.framework.*;
import com.melnotec.services.j2ee.spi.DeployService;
import com.melnotec.util.messages.PLogger;

import java.io.*;
import java.util.*;

import javax.ejb.*;
import javax.ejb.Timer;

/** The EJB timer service: the service-wide one (EJBContainer's "TimerService") arms the timers and keeps each
 *  application's in node/fos/timers-<app>.ser for restartTimers; a bean's TimerService is a view of it. */
public class TimerServiceImpl implements TimerService, ServiceEventListener {

	private static PLogger pLogger = PLogger.getLogger(TimerServiceImpl.class.getName());

	private ServiceContext serviceContext;
	private java.util.Timer scheduler;
	private Map timers = new HashMap();
	private boolean clustered;
	private long lastId;
	private TimerServiceImpl service;
	private String appName, jndiName;

	public TimerServiceImpl(ServiceContext serviceContext) {
		this.serviceContext = serviceContext;
		scheduler = new java.util.Timer("EJBTimerService", true);
		serviceContext.registerServiceEventListener("AllServices", this);
	}

	public TimerServiceImpl(TimerServiceImpl service, String appName, String jndiName) {
		this.service = service;
		this.appName = appName;
		this.jndiName = jndiName;
	}

	public void registerTimerService() {
		clustered = true;
	}

	public void handleStateChange(String nodeName, Object[] handedOver) {
		for (int i = 0; clustered && i < handedOver.length; i++) {
			// Handed-over timers are armed only after registerTimerService has marked the service
			// clustered.
			arm((TimerImpl) handedOver[i]);
			save(((TimerImpl) handedOver[i]).appName);
		}
	}

	public void serviceEvent(String serviceName, int event) {
		// Event code 3 stops the scheduler and clears the shared runtime registries.
		if (event == 3) {
			scheduler.cancel();
			EJBRuntimeRepository.clear();
			ProxyContextHolderMap.clear();
			StatefulHandlers.clear();
		}
	}

	private File file(String app) {
		// For example, application shop gives <node dir>/fos/timers-shop.ser.
		return new File(serviceContext.getKernel().getNodeDir() + File.separator + "fos", "timers-" + app + ".ser");
	}

	synchronized TimerImpl getTimer(String id) {
		return (TimerImpl) timers.get(id);
	}

	private synchronized void arm(final TimerImpl timer) {
		timers.put(timer.id, timer);
		timer.task = new TimerTask() {
			public void run() {
				fire(timer);
			}
		};
		// A time already passed gives a delay of 0, so the timer fires at once.
		scheduler.schedule(timer.task, Math.max(timer.next - System.currentTimeMillis(), 0));
	}

	void fire(TimerImpl timer) {
		synchronized (this) {
			// A timer cancelled or removed since its task was scheduled is no longer in the map,
			// so the task does nothing.
			if (timers.get(timer.id) != timer)
				return;
			if (timer.interval > 0) {
				// A repeating timer is re-armed before the callback, and missed periods are not
				// replayed: next 1000, interval 500 and now 3000 give 3000.
				timer.next = Math.max(timer.next + timer.interval, System.currentTimeMillis());
				arm(timer);
			}
		}
		try {
			((BeanHandlerBase) ProxyContextHolderMap.get(timer.jndiName)).timeout(timer);
		} catch (Throwable e) {
			pLogger.logMessage("EJB00131", timer.jndiName, e);
		}
		synchronized (this) {
			// A single-action timer is dropped and saved only if the callback did not already
			// cancel it.
			if (timer.interval == 0 && timers.remove(timer.id) != null)
				save(timer.appName);
		}
	}

	synchronized void cancel(TimerImpl timer) {
		timers.remove(timer.id);
		timer.task.cancel();
		save(timer.appName);
	}

	private synchronized List timersOf(String app, String jndi) {
		List l = new ArrayList();
		for (Iterator it = timers.values().iterator(); it.hasNext();) {
			TimerImpl timer = (TimerImpl) it.next();
			if (timer.appName.equals(app) && (jndi == null || timer.jndiName.equals(jndi)))
				l.add(timer);
		}
		return l;
	}

	private synchronized void save(String app) {
		List l = timersOf(app, null);
		try {
			if (l.isEmpty()) {
				// With no timers left the file is deleted rather than written with an empty list.
				file(app).delete();
				return;
			}
			FileOutputStream fos = new FileOutputStream(file(app));
			try {
				ObjectOutputStream out = new ObjectOutputStream(fos);
				out.writeObject(l);
				out.close();
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			// A failed write deletes the file so that no partial one is read back.
			file(app).delete();
			pLogger.logMessage("EJB00132", app, e);
		}
	}

	public void restartTimers(String app) {
		if (!file(app).exists())
			return;
		try {
			// Timers are read with the application's EJB class loader, and arming them does not
			// rewrite the file.
			ObjectInputStream in = new BeanObjectInputStream(new FileInputStream(file(app)), ((DeployService)
				serviceContext.getService("DeployService")).getApplicationObject(app).getClassLoaderInfo()
				.getEJBClassLoader(), null);
			for (Iterator it = ((List) in.readObject()).iterator(); it.hasNext();)
				arm((TimerImpl) it.next());
			in.close();
		} catch (Exception e) {
			pLogger.logMessage("EJB00133", app, e);
		}
	}

	/**
	 * Cancels the application's timers in memory only; the file stays for restartTimers until
	 * deleteTimers removes it.
	 */
	public synchronized void removeApplicationTimers(String app) {
		for (Iterator it = timersOf(app, null).iterator(); it.hasNext();) {
			TimerImpl timer = (TimerImpl) it.next();
			timers.remove(timer.id);
			timer.task.cancel();
		}
	}

	public void deleteTimers(String app) {
		file(app).delete();
	}

	private Timer create(long next, long interval, Serializable info) {
		// createTimer maps a negative duration, and for repeating timers an interval of zero or
		// less, to -1 so they are rejected here. An interval of 0 means a single action.
		if (next < 0 || interval < 0)
			throw new IllegalArgumentException("Negative timer expiration or interval");
		TimerImpl timer;
		synchronized (service) {
			// Ids are "jndiName#time.counter", with the counter taken from the service under its
			// lock.
			timer = new TimerImpl(jndiName + "#" + System.currentTimeMillis() + "." + ++service.lastId, appName,
				jndiName, info, next, interval);
			service.arm(timer);
			service.save(appName);
		}
		return timer;
	}

	public Timer createTimer(long duration, Serializable info) {
		return create(duration < 0 ? -1 : System.currentTimeMillis() + duration, 0, info);
	}

	public Timer createTimer(long initialDuration, long intervalDuration, Serializable info) {
		return create(initialDuration < 0 ? -1 : System.currentTimeMillis() + initialDuration,
			intervalDuration <= 0 ? -1 : intervalDuration, info);
	}

	public Timer createTimer(Date expiration, Serializable info) {
		return create(expiration.getTime(), 0, info);
	}

	public Timer createTimer(Date initialExpiration, long intervalDuration, Serializable info) {
		return create(initialExpiration.getTime(), intervalDuration <= 0 ? -1 : intervalDuration, info);
	}

	public Collection getTimers() {
		return service.timersOf(appName, jndiName);
	}
}
