package com.melnotec.util.text;

/** Text layout helpers for the console tables. */
public class TextUtility {

	public static String leftAlign(String text, int width) {
		StringBuffer sb = new StringBuffer(text.length() < width ? text : text.substring(0, Math.max(width - 1, 0)));
		while (sb.length() < width)
			sb.append(' ');
		return sb.toString();
	}
}
