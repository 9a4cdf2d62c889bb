package com.melnotec.services.ejb.spi;

import com.melnotec.services.framework.Service;
import com.melnotec.services.j2ee.spi.Deployer;

/**
 * The EJB service: the deployer of EJB modules (type 2).
 */
public interface EJBService extends Deployer, Service {
}
