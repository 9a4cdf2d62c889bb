package com.melnotec.util.messages;

import com.sun.xml.tree.XmlDocument;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The message texts by code, read from messages files of the form
 * &lt;messages&gt;&lt;message code="X"&gt;text with {0}&lt;/message&gt;&lt;/messages&gt;.
 */
public class MessageDetails {

	private static Map messages = new HashMap();

	public static synchronized void setup(XmlDocument doc) {
		NodeList list = doc.getDocumentElement().getElementsByTagName("message");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			messages.put(e.getAttribute("code"), e.getTextContent().trim());
		}
	}

	static synchronized String getMessage(String code) {
		return (String) messages.get(code);
	}
}
