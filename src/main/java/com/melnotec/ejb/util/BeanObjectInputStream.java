package com.melnotec.ejb.util;

import java.io.*;

/** Reads objects with the classes of an application's class loader; an object of the replacement's class read
 *  from the stream is replaced by it (a restored bean gets its new SessionContext). */
public class BeanObjectInputStream extends ObjectInputStream {

	private ClassLoader loader;
	private Object replacement;

	public BeanObjectInputStream(InputStream in, ClassLoader loader, Object replacement) throws IOException {
		super(in);
		this.loader = loader;
		this.replacement = replacement;
		enableResolveObject(replacement != null);
	}

	protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		try {
			return Class.forName(desc.getName(), false, loader);
		} catch (ClassNotFoundException e) {
			return super.resolveClass(desc);
		}
	}

	protected Object resolveObject(Object obj) {
		return obj != null && obj.getClass() == replacement.getClass() ? replacement : obj;
	}
}
