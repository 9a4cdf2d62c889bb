/*
 * Turns a method's parameter types into Class.getName names in declaration order, such as "[I" for
 * int[].
 */
package com.melnotec.util.reflect;

import java.lang.reflect.Method;

/** Reflection helpers. */
public class ClassReflector {

	public static String[] getParameterTypeNames(Method method) {
		Class[] types = method.getParameterTypes();
		String[] names = new String[types.length];
		for (int i = 0; i < types.length; i++)
			names[i] = types[i].getName();
		return names;
	}
}
