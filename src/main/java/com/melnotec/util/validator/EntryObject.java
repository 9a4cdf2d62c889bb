/*
 * Holds one validation finding: its severity, the module and component it concerns, and its
 * message, all set by the constructor and only read afterwards.
 */
package com.melnotec.util.validator;

/**
 * One finding of a validator: severity 1 error, 2 warning.
 */
public class EntryObject {

	/**
	 * Any int is accepted; nothing limits it to the two values above.
	 */
	private int severity;

	private String moduleName;

	private String componentName;

	private String message;

	public EntryObject(int severity, String moduleName, String componentName, String message) {
		this.severity = severity;
		this.moduleName = moduleName;
		this.componentName = componentName;
		this.message = message;
	}

	public int getSeverity() {
		return severity;
	}

	public String getModuleName() {
		return moduleName;
	}

	public String getComponentName() {
		return componentName;
	}

	public String getMessage() {
		return message;
	}
}
