// STAND-IN for the entity-bean persistence engine's relation binder: no entity beans here, nothing to bind.
package com.melnotec.ejb;

import com.melnotec.util.j2ee.xml.*;

import java.util.Map;

public class CMRFieldBinder {

	public void bindCMRFieldBinderMaps(Ejb20Module module, ClassLoader loader, DeployModule deployModule,
		Map localHomeObjects) {
	}
}
