/*
 * Web container contract, giving the public document root for a virtual host.
 */
package com.melnotec.services.web.spi;

import com.melnotec.services.framework.Service;

/**
 * The web container.
 */
public interface WebService extends Service {

	String getPublicDocRootForVHost(String vhost);
}
