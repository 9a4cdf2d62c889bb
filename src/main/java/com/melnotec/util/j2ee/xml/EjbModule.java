/*
 * The contract for a parsed ejb-jar.xml module. It extends Serializable, so implementations must
 * keep their fields serializable or transient.
 */
package com.melnotec.util.j2ee.xml;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A parsed ejb-jar.xml.
 */
public interface EjbModule extends Serializable {

	String getDTDId();

	String getModuleName();

	String getEnterpriseName();

	void setEnterpriseArchiveName(String earName);

	List getEjbRefernces(String ejbName);

	List getResourceReferences(String ejbName);

	void resetMethodPermissionMap();

	void resetTransactionMap();

	void setPoolSizes(Map poolSizes);

	void setTimeOuts(Map timeOuts);
}
