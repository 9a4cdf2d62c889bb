package com.melnotec.util.timing;

/**
 * The places of the deployment whose durations are measured.
 */
public class TimingLocationRepository {

	public static final String appObjectCreationTime = "application object creation";

	public static final String applicationPrepareTime = "application prepare";

	public static final String applicationStartTime = "application start";
}
