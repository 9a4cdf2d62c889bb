package com.melnotec.services.j2ee.spi;

/**
 * The name, type and state (1 started, 2 prepared, 3 stopped) of a deployed application.
 */
public class DeployedAppInfo {

	private String name;

	private int type;

	private int state;

	public DeployedAppInfo(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
