package com.melnotec.util.constants;

import java.util.Collections;
import java.util.Set;

/**
 * The server's own system applications, which the deploy service treats apart: none in this server.
 */
public class ApplicationNames {

	public static Set getAppNames() {
		return Collections.EMPTY_SET;
	}
}
