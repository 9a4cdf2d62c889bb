package com.melnotec.util.j2ee.xml;

import java.io.Serializable;

/**
 * The server's own descriptor of an application (META-INF/melnotec-j2ee-server.xml).
 */
public interface DeployModule extends Serializable {
}
