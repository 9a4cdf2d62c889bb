/*
 * Holds one jar's ejb-jar.xml as text and a parsed DOM root, and answers bean queries by scanning
 * the elements under the first enterprise-beans element. Every per-bean query goes through
 * getBean, which looks for a matching ejb-name. Method permissions are matched against the
 * assembly-descriptor and cached per method until resetMethodPermissionMap is called. The DOM and
 * the cache are transient, so a deserialized module reparses its text on first use.
 */
package com.melnotec.util.j2ee.xml;

import com.melnotec.util.j2ee.JavaUtil;
import com.melnotec.util.xml.XMLUtil;

import java.util.*;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** An ejb-jar.xml of the EJB 1.1 or 2.0 DTD. */
public class DefaultEjbModule implements EjbModule {

	public static final String EJB11_DTD_ID = "-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 1.1//EN";

	private String moduleName;

	private String xml;

	private String dtdId;

	private String enterpriseName;

	private Map poolSizes = new HashMap();

	private Map timeOuts = new HashMap();

	private transient Element root;

	private transient Map methodPermissionMap = new HashMap();

	public DefaultEjbModule(String moduleName, String xml) throws Exception {
		this.moduleName = moduleName;
		this.xml = xml;
		Document doc = XMLUtil.parse(xml);
		root = doc.getDocumentElement();
		if (!"ejb-jar".equals(root.getNodeName()))
			throw new Exception("The ejb-jar.xml of " + moduleName + " has no ejb-jar element");
		// Without a doctype public id, the version attribute decides: 1.x means EJB 1.1, and
		// anything else, including no attribute, means 2.0. getEJBVersion then reports 1 or 2.
		dtdId = doc.getDoctype() == null ? null : doc.getDoctype().getPublicId();
		if (dtdId == null)
			dtdId = root.getAttribute("version").startsWith("1.") ? EJB11_DTD_ID : Ejb20Module.PUBLIC_DTD_ID;
	}

	protected Element getRoot() {
		if (root == null) {
			try {
				root = XMLUtil.parse(xml).getDocumentElement();
			} catch (Exception e) {
				throw new IllegalStateException("Cannot parse ejb-jar.xml of " + moduleName + ": " + e);
			}
		}
		return root;
	}

	protected List getBeans() {
		return XMLUtil.getChildren((Element) firstOrNull(XMLUtil.getChildren(getRoot(), "enterprise-beans")), "*");
	}

	private static Object firstOrNull(List l) {
		return l.isEmpty() ? null : l.get(0);
	}

	/**
	 * Returns null for an unknown name; the first bean with that ejb-name wins.
	 */
	public Element getBean(String ejbName) {
		for (Iterator it = getBeans().iterator(); it.hasNext();) {
			Element e = (Element) it.next();
			if (ejbName.equals(XMLUtil.getChildText(e, "ejb-name")))
				return e;
		}
		return null;
	}

	public String getBeanText(String ejbName, String tag) {
		return XMLUtil.getChildText(getBean(ejbName), tag);
	}

	public String getDTDId() {
		return dtdId;
	}

	public String getModuleName() {
		return moduleName;
	}

	public String getEnterpriseName() {
		return enterpriseName;
	}

	public void setEnterpriseArchiveName(String earName) {
		enterpriseName = earName;
	}

	public List getEjbRefernces(String ejbName) {
		return XMLUtil.getChildren(getBean(ejbName), "ejb-ref");
	}

	public List getResourceReferences(String ejbName) {
		return XMLUtil.getChildren(getBean(ejbName), "resource-ref");
	}

	public void resetMethodPermissionMap() {
		methodPermissionMap = new HashMap();
	}

	public void resetTransactionMap() {
	}

	public void setPoolSizes(Map poolSizes) {
		this.poolSizes = poolSizes;
	}

	public void setTimeOuts(Map timeOuts) {
		this.timeOuts = timeOuts;
	}

	public List getAllEjbNames() {
		List l = new ArrayList();
		for (Iterator it = getBeans().iterator(); it.hasNext();)
			l.add(XMLUtil.getChildText((Element) it.next(), "ejb-name"));
		return l;
	}

	public int getEJBVersion() {
		return EJB11_DTD_ID.equals(dtdId) ? 1 : 2;
	}

	public String getDescription() {
		String d = XMLUtil.getChildText(getRoot(), "description");
		return d == null ? "" : d;
	}

	public Map getSecurityRoleRefMappings(String ejbName) {
		Map map = new HashMap();
		for (Iterator it = XMLUtil.getChildren(getBean(ejbName), "security-role-ref").iterator(); it.hasNext();) {
			Element e = (Element) it.next();
			String link = XMLUtil.getChildText(e, "role-link");
			// A reference without role-link maps its role-name to itself.
			map.put(XMLUtil.getChildText(e, "role-name"), link == null ? XMLUtil.getChildText(e, "role-name") : link);
		}
		return map;
	}

	public Set getRolesForMethod(String ejbName, String methodName, String[] paramTypes, String intf) {
		// Example key: Cart;Remote;add(java.lang.String,int). The cached Set itself is returned,
		// so a caller that changes it changes later answers too.
		String key = ejbName + ";" + intf + ";" + JavaUtil.getMethodSignature(methodName, paramTypes);
		Set roles = (Set) methodPermissionMap.get(key);
		if (roles != null)
			return roles;
		roles = new HashSet();
		// The roles of every matching method-permission are merged. A method that no permission
		// names gets an empty set, which is cached as well.
		for (Iterator it = getAssemblyElements("method-permission").iterator(); it.hasNext();) {
			Element mp = (Element) it.next();
			if (matches(mp, ejbName, methodName, paramTypes, intf)) {
				for (Iterator r = XMLUtil.getChildren(mp, "role-name").iterator(); r.hasNext();)
					roles.add(((Element) r.next()).getTextContent().trim());
			}
		}
		methodPermissionMap.put(key, roles);
		return roles;
	}

	private List getAssemblyElements(String tag) {
		return XMLUtil.getChildren((Element) firstOrNull(XMLUtil.getChildren(getRoot(), "assembly-descriptor")), tag);
	}

	private static boolean matches(Element parent, String ejbName, String methodName, String[] paramTypes, String intf) {
		for (Iterator it = XMLUtil.getChildren(parent, "method").iterator(); it.hasNext();) {
			Element m = (Element) it.next();
			String mIntf = XMLUtil.getChildText(m, "method-intf");
			String mName = XMLUtil.getChildText(m, "method-name");
			List names = new ArrayList();
			for (Iterator p = XMLUtil.getChildren(m, "method-params").iterator(); p.hasNext();)
				names.addAll(XMLUtil.getChildren((Element) p.next(), "method-param"));
			for (int i = 0; i < names.size(); i++)
				names.set(i, ((Element) names.get(i)).getTextContent().trim());
			// A method element matches on ejb-name, on method-intf when given, and then either on
			// name * regardless of parameters, or on the exact name with no method-params or with
			// the same parameter types in order. Example: method-param entries java.lang.String,
			// int match add(java.lang.String, int) but not add(int, java.lang.String).
			if (ejbName.equals(XMLUtil.getChildText(m, "ejb-name")) && (mIntf == null || mIntf.equals(intf))
					&& ("*".equals(mName) || methodName.equals(mName) && (XMLUtil.getChildren(m, "method-params").isEmpty()
							|| names.equals(Arrays.asList(paramTypes)))))
				return true;
		}
		return false;
	}

	/**
	 * Default deserialization leaves transient fields null and skips field initializers, so the
	 * permission cache is rebuilt empty here; root is restored lazily by getRoot.
	 */
	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
		in.defaultReadObject();
		methodPermissionMap = new HashMap();
	}
}
