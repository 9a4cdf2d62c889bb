package com.melnotec.jms.core;

/** Deletes the temporary destinations it created. */
public interface TemporaryDestinationManager {

	public void deleteTemporaryDestination(JMSDestination jds)
			throws JMSClientException, JMSServerException;
}
