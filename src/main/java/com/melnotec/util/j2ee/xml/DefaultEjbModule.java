package com.melnotec.util.j2ee.xml;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An ejb-jar.xml of the EJB 1.1 or 2.0 DTD.
 */
public class DefaultEjbModule implements EjbModule {

	public String getDTDId() {
		throw new UnsupportedOperationException("TODO");
	}

	public String getModuleName() {
		throw new UnsupportedOperationException("TODO");
	}

	public String getEnterpriseName() {
		throw new UnsupportedOperationException("TODO");
	}

	public void setEnterpriseArchiveName(String earName) {
	}

	public List getEjbRefernces(String ejbName) {
		throw new UnsupportedOperationException("TODO");
	}

	public List getResourceReferences(String ejbName) {
		throw new UnsupportedOperationException("TODO");
	}

	public void resetMethodPermissionMap() {
	}

	public void resetTransactionMap() {
	}

	public void setPoolSizes(Map poolSizes) {
	}

	public void setTimeOuts(Map timeOuts) {
	}

	/** every ejb-name of the module */
	public List getAllEjbNames() {
		throw new UnsupportedOperationException("TODO");
	}

	/** 1 for the EJB 1.1 DTD, 2 for 2.0 */
	public int getEJBVersion() {
		throw new UnsupportedOperationException("TODO");
	}

	public String getDescription() {
		throw new UnsupportedOperationException("TODO");
	}

	/** role-ref name to role-link */
	public Map getSecurityRoleRefMappings(String ejbName) {
		throw new UnsupportedOperationException("TODO");
	}

	/** role names allowed on the method of the interface ("Home" or "Remote") */
	public Set getRolesForMethod(String ejbName, String methodName, String[] paramTypes, String intf) {
		throw new UnsupportedOperationException("TODO");
	}
}
