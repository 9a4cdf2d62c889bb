/*
 * STAND-IN for Sun's old XML parser class com.sun.xml.tree.XmlDocument, which
 * no registry serves. It wraps a JDK DOM document.
 */
package com.sun.xml.tree;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlDocument {

	private Document document;

	private XmlDocument(Document document) {
		this.document = document;
	}

	public static XmlDocument createXmlDocument(InputStream in, boolean validate) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setValidating(validate);
		return new XmlDocument(f.newDocumentBuilder().parse(in));
	}

	public Element getDocumentElement() {
		return document.getDocumentElement();
	}
}
