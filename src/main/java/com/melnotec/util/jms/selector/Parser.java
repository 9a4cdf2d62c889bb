/*
 * Compiles JMS message selectors with ActiveMQ's SelectorParser and tests messages against the
 * result. A null or blank selector compiles to null, which matches every message.
 */
package com.melnotec.util.jms.selector;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.filter.BooleanExpression;
import org.apache.activemq.filter.MessageEvaluationContext;
import org.apache.activemq.selector.SelectorParser;

/**
 * JMS message selectors: parsed and evaluated by ActiveMQ's selector parser.
 */
public class Parser {

	public BooleanExpression parse(String selector)
			throws InvalidSelectorException {
		if (selector == null || selector.trim().length() == 0)
			return null;
		return SelectorParser.parse(selector);
	}

	public boolean matches(BooleanExpression expression, ActiveMQMessage msg) {
		if (expression == null)
			return true;
		MessageEvaluationContext context = new MessageEvaluationContext();
		context.setMessageReference(msg);
		try {
			return expression.matches(context);
		} catch (JMSException e) {
			return false;
		}
	}
}
