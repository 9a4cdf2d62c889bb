/*
 * Builds a signature such as add(java.lang.String,int); a null or empty parameter array gives
 * add().
 */
package com.melnotec.util.j2ee;

/**
 * Java language helpers.
 */
public class JavaUtil {

	public static String getMethodSignature(String methodName, String[] paramTypes) {
		StringBuffer buf = new StringBuffer(methodName).append('(');
		for (int i = 0; paramTypes != null && i < paramTypes.length; i++)
			buf.append(i > 0 ? "," : "").append(paramTypes[i]);
		return buf.append(')').toString();
	}
}
