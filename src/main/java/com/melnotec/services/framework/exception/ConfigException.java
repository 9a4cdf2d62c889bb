package com.melnotec.services.framework.exception;

public class ConfigException extends Exception {

	private String code;

	public ConfigException(String code, String message) {
		super(message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
