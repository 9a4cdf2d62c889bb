package com.melnotec.util.validator;

import java.util.Properties;

/**
 * Checks an application and answers the errors and warnings found.
 */
public interface Validator {

	AbstractResponse validate(Properties props) throws ValidationException;
}
