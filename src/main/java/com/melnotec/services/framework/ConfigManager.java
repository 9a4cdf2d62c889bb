/*
 * Writes a parsed XML configuration back to the file it was read from.
 */
package com.melnotec.services.framework;

import com.melnotec.services.framework.config.xml.XMLConfiguration;
import com.melnotec.services.framework.exception.ConfigException;

import java.io.File;

import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Saves a service's XML configuration back to its file.
 */
public class ConfigManager {

	/**
	 * Synchronized so two saves do not write the same file at once; the file is overwritten with
	 * indented XML, and any failure becomes ConfigException.
	 */
	public synchronized void save(XMLConfiguration config) throws ConfigException {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(config.getDocument()), new StreamResult(new File(config.getFileName())));
		} catch (Exception e) {
			throw new ConfigException("J2EE9999V", "Failed to save " + config.getFileName() + ": " + e);
		}
	}
}
