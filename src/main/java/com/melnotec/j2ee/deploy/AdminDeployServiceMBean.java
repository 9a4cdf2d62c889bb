/*
 * Declares the deploy service's management operations: read-write flags for keeping files after a
 * failed deploy and for keeping generated files, validation properties, the enableProxiesForEJB
 * query, and deploy of an archive given by its path; the setters can fail with ConfigException.
 */
package com.melnotec.j2ee.deploy;

import com.melnotec.services.framework.exception.ConfigException;
import com.melnotec.services.j2ee.J2eeDeploymentException;

import java.util.Properties;

/**
 * The deploy service's admin interface.
 */
public interface AdminDeployServiceMBean {

	boolean enableProxiesForEJB();

	boolean getRetainFilesOnDeployFailure();

	void setRetainFilesOnDeployFailure(boolean value) throws ConfigException;

	boolean getRetainGeneratedFiles();

	void setRetainGeneratedFiles(boolean value) throws ConfigException;

	Properties getValidationProperties();

	void setValidationProperties(Properties props) throws ConfigException;

	void deploy(String archivePath) throws J2eeDeploymentException;
}
