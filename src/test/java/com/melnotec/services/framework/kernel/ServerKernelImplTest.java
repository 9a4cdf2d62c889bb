/*
 * Boots a kernel, registers an "AllServices" event listener, and drives the console through normal
 * output, an unknown command, usage errors, an error for a missing application, and then shutdown.
 * After shutdown the listener has seen a single event, AllServices with code 3, the default kernel
 * is cleared, and further commands report that the server is not running. server.shutdown still
 * runs afterwards to delete the node folder.
 */
package com.melnotec.services.framework.kernel;

import static org.junit.Assert.*;

import com.melnotec.services.framework.ServiceEventListener;

import org.junit.Test;

public class ServerKernelImplTest {

	@Test
	public void bootsAnswersAndShutsDown() throws Exception {
		TestServer server = new TestServer();
		final StringBuffer events = new StringBuffer();
		server.kernel().getServiceContext().registerServiceEventListener("AllServices", new ServiceEventListener() {
			public void serviceEvent(String serviceName, int event) {
				events.append(serviceName + event);
			}
		});
		// Booting registers this kernel as the default kernel.
		assertSame(server.kernel(), ServerKernelImpl.getDefaultKernel());
		assertTrue(server.run("apps").endsWith("0 application(s)\n"));
		assertTrue(server.run("frobnicate x").startsWith("Unknown command [frobnicate]. Usage:"));
		assertEquals("Usage: distribute <app> <file> [-vhost-name v]\n", server.run("distribute app"));
		assertTrue(server.run("undeploy app -use-version").startsWith("Usage: undeploy"));
		assertTrue(server.run("makepar nosuchapp x.par").startsWith("Error: Failed to find deployed application [nosuchapp]"));
		assertEquals("Server stopped\n", server.run("shutdown"));
		assertEquals("AllServices3", events.toString());
		assertNull(ServerKernelImpl.getDefaultKernel());
		assertEquals("The server is not running\n", server.run("apps"));
		server.shutdown();
	}
}
