package com.melnotec.ejb.mdb;

import javax.jms.*;

/**
 * A pooled session: start() runs the session's delivery on the pool's
 * threads and hands the server session back to the pool after.
 */
public class JMSServerSession implements ServerSession, Runnable {

	private JMSServerSessionPool pool;

	private Session session;

	public JMSServerSession(JMSServerSessionPool pool, XASession xaSession, Session session) {
		this.pool = pool;
		this.session = session;
	}

	public Session getSession() {
		return session;
	}

	public void start() {
		pool.getThreadPool().run(this);
	}

	public void run() {
		try {
			session.run();
		} finally {
			pool.release(this);
		}
	}
}
