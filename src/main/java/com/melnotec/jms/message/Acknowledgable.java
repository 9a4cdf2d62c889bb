package com.melnotec.jms.message;

import javax.jms.JMSException;

/** What a received message acknowledges through (its session). */
public interface Acknowledgable {

	public void acknowledge() throws JMSException;
}
