/*
 * Parses XML text into a DOM document and reads elements and their trimmed text, either as the
 * first matching descendant or among the direct children only.
 */
package com.melnotec.util.xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.*;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Small DOM helpers.
 */
public class XMLUtil {

	public static String getTextFor(Element element, String tag) {
		// Searches all descendants in document order, so item 0 may be nested deep.
		NodeList list = element.getElementsByTagName(tag);
		if (list.getLength() == 0)
			return null;
		return list.item(0).getTextContent().trim();
	}

	public static Document parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setValidating(false);
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder b = f.newDocumentBuilder();
		// DefaultHandler ignores warnings and recoverable errors, while fatal errors still throw.
		b.setErrorHandler(new DefaultHandler());
		return b.parse(new InputSource(new StringReader(xml)));
	}

	public static List getChildren(Element element, String tag) {
		List l = new ArrayList();
		// A null element yields an empty list.
		for (Node n = element == null ? null : element.getFirstChild(); n != null; n = n.getNextSibling()) {
			// "*" matches any child element, and text or comment nodes are skipped.
			if (n instanceof Element && (tag.equals("*") || tag.equals(n.getNodeName())))
				l.add(n);
		}
		return l;
	}

	public static String getChildText(Element element, String tag) {
		List l = getChildren(element, tag);
		// Null when no such child exists.
		return l.isEmpty() ? null : ((Element) l.get(0)).getTextContent().trim();
	}
}
