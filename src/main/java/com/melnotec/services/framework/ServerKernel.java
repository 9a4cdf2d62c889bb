/*
 * Kernel view given to services: MBean naming, node settings, folders, config saving and class
 * loading.
 */
package com.melnotec.services.framework;

import com.melnotec.services.admin.spi.MBeanServerAgent;

import java.util.Properties;

import javax.management.ObjectName;

/**
 * The server kernel as the services see it.
 */
public interface ServerKernel {

	ObjectName getRootMBeanObjectName();

	MBeanServerAgent getMBeanServerAgent();

	NodeInfo getNodeInfo();

	String getNodeDir();

	String getConfigDir();

	ConfigManager getConfigManager();

	Properties getKernelProperties();

	String getLibDir();

	String getTempDir();

	ClassLoader getExtensionClassLoader();
}
