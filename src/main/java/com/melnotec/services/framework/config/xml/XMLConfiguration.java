/*
 * Configuration parsed from an XML file when constructed; the file name is kept so the document
 * can be saved back.
 */
package com.melnotec.services.framework.config.xml;

import com.melnotec.services.framework.Configuration;
import com.melnotec.services.framework.exception.ConfigException;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * A service configuration read from an XML file.
 */
public class XMLConfiguration implements Configuration {

	private String fileName;

	private Document document;

	/**
	 * Parses eagerly, so a missing or malformed file fails here as ConfigException.
	 */
	public XMLConfiguration(String fileName) throws ConfigException {
		this.fileName = fileName;
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName));
		} catch (Exception e) {
			throw new ConfigException("J2EE9999V", "Failed to read " + fileName + ": " + e);
		}
	}

	/**
	 * Fixed type tag for every XML-based configuration.
	 */
	public String getType() {
		return "xmlBased";
	}

	public String getFileName() {
		return fileName;
	}

	public Document getDocument() {
		return document;
	}
}
