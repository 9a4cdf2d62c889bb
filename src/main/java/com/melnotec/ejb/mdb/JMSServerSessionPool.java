/*
 * Pools JMS ServerSession objects in two setups. One is driven by an MDBHelper, whose factory
 * installs an MDBHandler as each session's listener. The other is built from a raw Connection and
 * a listener class name, and its factory creates one instance of that class per session. Both
 * constructors build a ShrinkingPool from MIN_SIZE, MAX_SIZE and REFRESH_INTERVAL properties, and
 * retry once with 2 and 10 if the pool rejects them. getServerSession borrows a session, and
 * release commits it where the settings call for that before handing it back; a null mdbHelper
 * marks the raw-Connection setup.
 */
package com.melnotec.ejb.mdb;

import com.melnotec.util.messages.PLogger;
import com.melnotec.util.pool.ObjectFactory;
import com.melnotec.util.pool.ShrinkingPool;
import com.melnotec.util.thread.ThreadPool;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.QueueConnection;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;

public class JMSServerSessionPool implements ServerSessionPool {
	
	/**
	 * Compared with mdbHelper.type() in ServerSessionFactory.create to pick the kind of session
	 * and the cast applied to the helper's connection.
	 */
	private static final int XATOPIC = 0;
	private static final int XAQUEUE = 1;
	private static final int TOPIC = 2;
	private static final int QUEUE = 3;
	
	private ShrinkingPool serverSessionObjectPool=null;
	private ThreadPool threadPool = null;
	private MDBHelper mdbHelper = null;

	static PLogger pLogger = PLogger.getLogger(JMSServerSessionPool.class.getName());
	//Settings for the deployment-descriptor based (non-MDB) configuration.
	private Connection connection= null;
	/**
	 * Used only for plain Queue or Topic connections in the raw-Connection setup; XA session
	 * creation takes no transacted or acknowledgement arguments.
	 */
	private boolean transacted;
	private int ackMode;
	/**
	 * True when the listener class has no constructor taking a Session, so each listener is built
	 * with its no-argument constructor instead.
	 */
	private boolean useDefault=false;
	private Class mlClass=null;
	
	/**
	 * Pool bounds come from the helper, for example a minimum of 1 and a maximum of 5 give
	 * MIN_SIZE "1" and MAX_SIZE "5".
	 */
	public JMSServerSessionPool(MDBHelper mdbHelper){
		this.mdbHelper = mdbHelper;
		threadPool=MDBUtil.getNewThreadPool(mdbHelper);
		Properties props= new Properties();
		props.setProperty("MIN_SIZE", mdbHelper.getSSPMinPoolSize()+"");
		props.setProperty("MAX_SIZE", mdbHelper.getSSPMaxPoolSize()+"");
		props.setProperty("REFRESH_INTERVAL","0");
		try{
			serverSessionObjectPool=new ShrinkingPool(mdbHelper.getBeanName()+"[JMSServerSession]", new ServerSessionFactory(mdbHelper, this), props);
		}catch(InstantiationException e){
			// Reached when ShrinkingPool rejects the configured sizes; the pool is rebuilt with
			// fixed bounds of 2 and 10.
			pLogger.debug("ServerSessionPool properties are not valid, using the default values. MIN_SIZE::2 MAX_SIZE::10", e);
			props.setProperty("MIN_SIZE", "2");
			props.setProperty("MAX_SIZE", "10");
			props.setProperty("REFRESH_INTERVAL","0");
			try{
				serverSessionObjectPool=new ShrinkingPool(mdbHelper.getBeanName()+"[JMSServerSession]", new ServerSessionFactory(mdbHelper, this), props);
			}catch(InstantiationException ex){
				// Only the message of the second failure is kept in the RuntimeException.
				throw new RuntimeException("Could not initialize the ServerSessionPool: "+ex.getMessage());
			}
		}
	}
	
	public JMSServerSessionPool(Connection connection, int maxSessions, boolean transacted, 
			int ackMode, String messageListenerClassName) {
		this.connection=connection;
		this.transacted=transacted;
		this.ackMode=ackMode;
		//thread pool sized between 2 and maxSessions, idle timeout=5
		threadPool = new ThreadPool(2,maxSessions,5);
		Properties props = new Properties();
		props.setProperty("MIN_SIZE", "2");
		props.setProperty("MAX_SIZE", maxSessions + "");
		props.setProperty("REFRESH_INTERVAL", "0");
		// The listener class resolves through the calling thread's context class loader, so the
		// caller's loader must be able to see it.
		ClassLoader classLoader=Thread.currentThread().getContextClassLoader();
		try{
			mlClass = classLoader.loadClass(messageListenerClassName);
		}catch(ClassNotFoundException ex){
			throw new RuntimeException("Cannot load message listener class "+ex);
		}
		
		try{
			// A Session-taking constructor is preferred. If looking it up fails, one throwaway
			// no-argument instance is created here so that a class with neither constructor fails
			// now rather than later inside the pool factory.
			mlClass.getConstructor(Session.class);
			useDefault=false;
		}catch(Throwable th){
			pLogger.logThrowable(th);
			useDefault=true;
			try{
				mlClass.newInstance();
			}catch(Throwable th2){
				pLogger.logThrowable(th2);
				throw new RuntimeException("The Specified Listener Class Must Have A Public Default Constructor. ");
			}
		}
		// This check runs after constructor probing, so a class that does not implement
		// MessageListener may already have been instantiated once.
		if(!MessageListener.class.isAssignableFrom(mlClass))
			throw new RuntimeException("The Specified Listener Class Must Implemented MessageListener");
		
		
		try{
			serverSessionObjectPool=new ShrinkingPool(new ServerSessionFactoryForNonMDB(this), props);
		}catch(InstantiationException e){
			pLogger.debug("ServerSessionPool properties are not valid, using the default values. MIN_SIZE::2 MAX_SIZE::10", e);
			props.setProperty("MIN_SIZE", "2");
			props.setProperty("MAX_SIZE", "10");
			props.setProperty("REFRESH_INTERVAL","0");
			try{
				serverSessionObjectPool=new ShrinkingPool(new ServerSessionFactoryForNonMDB(this), props);
			}catch(InstantiationException ex){
				throw new RuntimeException("Could not initialize the ServerSessionPool: "+ex.getMessage());
			}
		}
	}

	public ServerSession getServerSession() {
		try{
			// Any Throwable from the pool is logged and rethrown as a RuntimeException that
			// carries only its localized message.
			return (ServerSession)serverSessionObjectPool.getObject(); 
		}catch(Throwable e){
			pLogger.logMessage("EJB50078", e);
			throw new RuntimeException(e.getLocalizedMessage());
		}
	}

	/**
	 * These accessors read from mdbHelper, so they reflect the MDB-driven setup.
	 */
	int getInitialSize(){
		return mdbHelper.getSSPMinPoolSize();
	}
	
	int getMaximumSize(){
		return mdbHelper.getSSPMaxPoolSize();
	}
	
	boolean isContainerManaged(){
		return mdbHelper.isContainerManaged();
	}
	
	boolean isDurable(){
		return mdbHelper.isDurable();
	}
	
	boolean isTransactionRequired(){
		return mdbHelper.isTransactionRequired();
	}
	
	ThreadPool getThreadPool(){
		return threadPool;
	}
	
	/**
	 * The commit runs before the session goes back to the pool, so the next borrower does not
	 * inherit uncommitted work. A failed commit is only logged, and the session is still returned.
	 */
	public void release(JMSServerSession serverSession) {
		
		if (mdbHelper != null) {
		
			// In the MDB setup, a commit happens only when the bean is neither auto-acknowledged
			// nor transaction-required.
			if (!mdbHelper.isAutoAcknowledged()) {
				
				//If the mdb is neither auto-acknowledged nor transaction managed,
				//the session is committed explicitly.
			    if (!mdbHelper.isTransactionRequired()) {
					try {
						serverSession.getSession().commit();
					} catch (Exception e) {
						pLogger.logMessage("EJB50079", e);
					}
				}
			}
		}else{
			// non-MDB pool: commit transacted sessions.
			try{
				// The raw-Connection setup commits only sessions that report themselves as
				// transacted.
				if(serverSession.getSession().getTransacted())
					serverSession.getSession().commit();
			}catch(JMSException e){
				pLogger.logThrowable(e);
			}
		}

		serverSessionObjectPool.release(serverSession);
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		// Reports the pool's maximum, minimum, current, free and in-use counts, one per line.
		buf.append("\nMaximum Size            = ").append(serverSessionObjectPool.getMaxPoolSize())
		.append("\nMinimum Size            = ").append(serverSessionObjectPool.getMinPoolSize())
		.append("\nCurrent pool size       = ").append(serverSessionObjectPool.size())
		.append("\nFree objects in pool    = ").append(serverSessionObjectPool.freeSize())
		.append("\nObjects in use          = ").append(serverSessionObjectPool.inUseSize());
		return buf.toString();
	}
	
	/**
	 * 
	 * This inner class is used by the ShrinkingPool to create server sessions.
	 * This class is specific to the deployment-descriptor based configuration.
	 *
	 */ 
	class ServerSessionFactoryForNonMDB implements ObjectFactory{
		
		private JMSServerSessionPool jmsServerSessionPool=null;
		
		public ServerSessionFactoryForNonMDB(JMSServerSessionPool jmsServerSessionPool){
			this.jmsServerSessionPool=jmsServerSessionPool;
		}
		
		/**
		 * XA types are tested first, because JMS XA connection interfaces extend the plain Queue
		 * and Topic interfaces and would otherwise match the plain branches and get a non-XA
		 * session.
		 */
		public Object create() throws Exception {
			XASession xaSession = null;
			Session session = null;
			if (connection instanceof XAQueueConnection) {
				xaSession = ((XAQueueConnection) connection).createXAQueueSession();
				session = ((XAQueueSession) xaSession).getQueueSession();
			} else if (connection instanceof XATopicConnection) {
				xaSession = ((XATopicConnection) connection).createXATopicSession();
				session = ((XATopicSession) xaSession).getTopicSession();
			} else if (connection instanceof QueueConnection) {
				session = ((QueueConnection) connection).createQueueSession(transacted, ackMode);
			} else if (connection instanceof TopicConnection) {
				session = ((TopicConnection) connection).createTopicSession(transacted, ackMode);
			}
			
			Object object=null;
			// Each pooled session gets its own listener instance, passed the session when the
			// class has a Session constructor.
			if(useDefault)
				object=mlClass.newInstance();
			else
				object=mlClass.getConstructor(Session.class).newInstance(new Object[] {session});
			session.setMessageListener((MessageListener)object);
			
			// xaSession stays null for plain Queue and Topic connections.
			return new JMSServerSession(jmsServerSessionPool, xaSession, session);
		}

		public void destroyObject(Object object) {
		}
		
	}
	

	/**
	 * 
	 * This inner class is used by the ShrinkingPool to create server sessions.
	 * This class is specific to the ejb-jar based configuration. In this case
	 * no MessageListener object is created; instead an MDBHandler object is
	 * set as the session's listener.
	 * 
	 */

	class ServerSessionFactory implements ObjectFactory {

		MDBHelper mdbHelper = null;
		
		JMSServerSessionPool pool = null;
		
		ServerSessionFactory(MDBHelper mdbHelper, JMSServerSessionPool pool) {
			this.mdbHelper = mdbHelper;
			this.pool = pool;
		}

		/**
		 * Non-XA sessions here are always created transacted. The MDBHandler is given the pool,
		 * the helper and both session handles.
		 */
		public Object create() throws Exception {
			XASession xaSession = null;
			Session session = null;
			Connection con = mdbHelper.getConnection();
			switch (mdbHelper.type()) {
			case XATOPIC:
				xaSession = ((XATopicConnection) con).createXATopicSession();
				session = ((XATopicSession) xaSession).getTopicSession();
				break;
			case XAQUEUE:
				xaSession = ((XAQueueConnection) con).createXAQueueSession();
				session = ((XAQueueSession) xaSession).getQueueSession();
				break;
			case TOPIC:
				session = ((TopicConnection) con).createTopicSession(true,
						Session.SESSION_TRANSACTED);
				break;
			case QUEUE:
				session = ((QueueConnection) con).createQueueSession(true,
						Session.SESSION_TRANSACTED);
				break;
			default:
				break;
			}

			session.setMessageListener(new MDBHandler(mdbHelper, xaSession, session, pool));

			return new JMSServerSession(pool, xaSession, session);
		}

		public void destroyObject(Object object) {
		}

	}
	
}
