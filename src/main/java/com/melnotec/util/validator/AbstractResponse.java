package com.melnotec.util.validator;

import java.util.ArrayList;
import java.util.List;

/**
 * The findings of a validation, in the order found.
 */
public class AbstractResponse {

	private List responseList = new ArrayList();

	public List getResponseList() {
		return responseList;
	}

	public void add(int severity, String moduleName, String componentName, String message) {
		responseList.add(new EntryObject(severity, moduleName, componentName, message));
	}
}
