/*
 * Checks that a DefaultDeployModule built from a server descriptor and two EJB 2.0 modules still
 * answers its lookups after Java serialization, and that Ejb20Module matches method permissions on
 * bean, interface, name and parameter types. In module a, bean A refers to bean B in module b.
 * SERVER gives only b.jar's bean B a JNDI name and pool size, plus one role mapping. Every other
 * expected value in the first test is therefore a default the module derives by itself.
 */
package com.melnotec.util.j2ee.xml;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class DefaultDeployModuleTest {

	/**
	 * Session bean A holds a remote ref ejb/B linked as b.jar#B and a local ref ejb/BL linked to
	 * plain B. Message-driven bean M listens on a Topic. Role admin may call every method of A
	 * (*), while role user may call only go(int) through the Remote interface.
	 */
	private static final String EJB_JAR = "<?xml version=\"1.0\"?>\n<!DOCTYPE ejb-jar PUBLIC \"" + Ejb20Module.PUBLIC_DTD_ID
			+ "\" \"http://java.sun.com/dtd/ejb-jar_2_0.dtd\">\n<ejb-jar><enterprise-beans>"
			+ "<session><ejb-name>A</ejb-name><ejb-ref><ejb-ref-name>ejb/B</ejb-ref-name><ejb-link>b.jar#B</ejb-link></ejb-ref>"
			+ "<ejb-local-ref><ejb-ref-name>ejb/BL</ejb-ref-name><ejb-link>B</ejb-link></ejb-local-ref></session>"
			+ "<message-driven><ejb-name>M</ejb-name><message-driven-destination><destination-type>javax.jms.Topic"
			+ "</destination-type></message-driven-destination></message-driven></enterprise-beans>"
			+ "<assembly-descriptor><method-permission><role-name>admin</role-name><method><ejb-name>A</ejb-name>"
			+ "<method-name>*</method-name></method></method-permission><method-permission><role-name>user</role-name>"
			+ "<method><ejb-name>A</ejb-name><method-intf>Remote</method-intf><method-name>go</method-name><method-params>"
			+ "<method-param>int</method-param></method-params></method></method-permission></assembly-descriptor></ejb-jar>";

	/**
	 * Maps role admin to realm role root, and gives bean B in b.jar the JNDI name remote/B and a
	 * pool size of 5. Beans A and M get no entries here.
	 */
	private static final String SERVER = "<melnotec-j2ee-server><security-role-mapping><role-name>admin</role-name>"
			+ "<realm-role>root</realm-role></security-role-mapping><ejb-module><module-name>b.jar</module-name><ejb>"
			+ "<ejb-name>B</ejb-name><jndi-name>remote/B</jndi-name><max-pool-size>5</max-pool-size></ejb></ejb-module>"
			+ "</melnotec-j2ee-server>";

	@Test
	public void mappedValuesDefaultsAndLinksSurviveSerialization() throws Exception {
		Ejb20Module a = new Ejb20Module("a.jar", EJB_JAR);
		// A bare descriptor with no DOCTYPE and only bean B; it exists as the target of a's links.
		Ejb20Module b = new Ejb20Module("b.jar", "<ejb-jar><enterprise-beans><session><ejb-name>B</ejb-name></session></enterprise-beans></ejb-jar>");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Serializes the module and reads it back, so every assertion below runs on the copy.
		new ObjectOutputStream(bytes).writeObject(new DefaultDeployModule(SERVER, Arrays.asList(new Object[] { a, b })));
		DefaultDeployModule dm = (DefaultDeployModule) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// The link b.jar#B resolves through SERVER to B's JNDI name.
		assertEquals("remote/B", dm.getEjbEjbRefLink("a.jar", "A", "ejb/B"));
		// The local ref has no server entry, so the expected name is local/ followed by the linked
		// bean's name.
		assertEquals("local/B", dm.getEjbEjbLocalRefLink("a.jar", "A", "ejb/BL"));
		// M has no destination mapping, so the expected name is melnotec#topic/ plus the bean
		// name, chosen from its javax.jms.Topic type.
		assertEquals("melnotec#topic/M", dm.getDestinationLink("a.jar", "M"));
		assertEquals("melnotec#TopicConnectionFactory", dm.getConnectionFactory("a.jar", "M"));
		// jms/Q is declared nowhere in EJB_JAR, yet a link is still expected: the ref name behind
		// melnotec#.
		assertEquals("melnotec#jms/Q", dm.getResEnvRefLink("a.jar", "A", "jms/Q"));
		assertEquals("b.jar", dm.getBeanJndiNameJarNameMapping().get("remote/B"));
		assertEquals("B", dm.getJndiEjbNameMapping("remote/B"));
		// The pool size is given as text in SERVER, and the map holds it as an Integer.
		// setMaxPoolSize below takes a string and replaces 5 with 9.
		assertEquals(Collections.singletonMap("B", new Integer(5)), dm.getBeanPoolSize("b.jar"));
		dm.setMaxPoolSize("b.jar", "B", "9");
		assertEquals(Collections.singletonMap("B", new Integer(9)), dm.getBeanPoolSize("b.jar"));
		assertEquals(Arrays.asList(new String[] { "root" }), dm.getSecurityRoleMapping(Collections.singleton("admin"), "a.jar"));
	}

	@Test
	public void methodPermissionsMatchInterfaceNameAndParams() throws Exception {
		Ejb20Module a = new Ejb20Module("a.jar", EJB_JAR);
		// go(int) through Remote matches both admin's wildcard and user's exact method, so both
		// roles apply.
		assertEquals(new HashSet(Arrays.asList(new String[] { "admin", "user" })), a.getRolesForMethod("A", "go", new String[] { "int" }, "Remote"));
		// A long parameter no longer matches user's int, leaving only the wildcard role.
		assertEquals(Collections.singleton("admin"), a.getRolesForMethod("A", "go", new String[] { "long" }, "Remote"));
		// The Home interface misses user's Remote-only entry.
		assertEquals(Collections.singleton("admin"), a.getRolesForMethod("A", "go", new String[] { "int" }, "Home"));
		// Session bean A is left out; only message-driven beans are listed.
		assertEquals(Arrays.asList(new String[] { "M" }), a.getMDBeans());
	}
}
