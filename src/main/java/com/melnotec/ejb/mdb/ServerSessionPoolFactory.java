/*
 * Serializable factory that builds a JMSServerSessionPool in its raw-Connection setup from the
 * caller's connection, session limit, transaction, acknowledgement and listener-class settings.
 */
package com.melnotec.ejb.mdb;

import java.io.Serializable;

import javax.jms.Connection;
import javax.jms.ServerSessionPool;

public class ServerSessionPoolFactory implements Serializable{
	
	public ServerSessionPool getServerSessionPool(Connection connection, 
			int maxSession, boolean transacted, int ackMode, String messageListenerClassName){
		return new JMSServerSessionPool(connection, maxSession, transacted, ackMode, messageListenerClassName);
	}	
}
