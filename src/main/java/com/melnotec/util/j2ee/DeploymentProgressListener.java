package com.melnotec.util.j2ee;

/**
 * Told of the progress of a deployment.
 */
public interface DeploymentProgressListener {

	void addMessage(String message);

	void setModuleProgressPercentage(int percentage);
}
