package com.melnotec.util.xml;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Small DOM helpers.
 */
public class XMLUtil {

	/** the trimmed text of the first child element named tag, or null */
	public static String getTextFor(Element element, String tag) {
		NodeList list = element.getElementsByTagName(tag);
		if (list.getLength() == 0)
			return null;
		return list.item(0).getTextContent().trim();
	}
}
