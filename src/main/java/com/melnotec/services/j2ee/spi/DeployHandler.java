/*
 * Contract of deploy handlers: accept reports whether an archive URL is one this handler takes,
 * and validate and both getApplicationObject forms signal failure with J2eePrepareException.
 */
package com.melnotec.services.j2ee.spi;

import com.melnotec.services.j2ee.J2eePrepareException;
import com.melnotec.util.j2ee.DeploymentProgressListener;

import java.net.URL;
import java.util.Properties;

/**
 * Turns an archive of one kind into an ApplicationObject.
 */
public interface DeployHandler {

	boolean accept(URL archive) throws Exception;

	void validate() throws J2eePrepareException;

	ApplicationObject getApplicationObject(String appDir, String archiveDir, Properties props,
			DeploymentProgressListener listener) throws J2eePrepareException;

	/**
	 * Variant that is also given an existing ApplicationObject.
	 */
	ApplicationObject getApplicationObject(String appDir, String archiveDir, ApplicationObject existing,
			Properties props, DeploymentProgressListener listener) throws J2eePrepareException;
}
