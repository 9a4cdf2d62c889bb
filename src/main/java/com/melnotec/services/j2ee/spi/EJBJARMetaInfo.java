package com.melnotec.services.j2ee.spi;

import com.melnotec.util.j2ee.xml.EjbModule;

import java.io.Serializable;

/**
 * An EJB jar of an application: its name and its parsed ejb-jar.xml.
 */
public class EJBJARMetaInfo implements Serializable {

	private String name;

	private EjbModule ejbModule;

	public EJBJARMetaInfo(String name, EjbModule ejbModule) {
		this.name = name;
		this.ejbModule = ejbModule;
	}

	public String getName() {
		return name;
	}

	public EjbModule getEJBModule() {
		return ejbModule;
	}
}
