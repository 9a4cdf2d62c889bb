/*
 * Checks the EJB modules of an application and gathers every problem into one response instead of
 * stopping at the first. It works on an already deployed application object with its class loader,
 * or on an archive path, which it first copies or extracts under the work folder. For each bean it
 * loads the bean class and the named interfaces, checks the bean class's type and the create
 * methods on session homes, and resolves ejb-link references. Beans left unmapped in the server
 * descriptor are also noted.
 */
package com.melnotec.j2ee.deploy.validator.earvalidator;

import com.melnotec.j2ee.deploy.MelnotecDeployService;
import com.melnotec.j2ee.deploy.handler.HandlerUtil;
import com.melnotec.services.j2ee.spi.ApplicationObject;
import com.melnotec.services.j2ee.spi.EJBJARMetaInfo;
import com.melnotec.util.io.FileUtility;
import com.melnotec.util.io.JAR;
import com.melnotec.util.j2ee.xml.DefaultDeployModule;
import com.melnotec.util.j2ee.xml.DefaultEjbModule;
import com.melnotec.util.loader.ProtonURLClassLoader;
import com.melnotec.util.validator.*;
import com.melnotec.util.xml.XMLUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.*;

import javax.ejb.SessionBean;
import javax.jms.MessageListener;

import org.w3c.dom.Element;

/** Checks the EJB modules of a deployed application or of an archive read into a work folder. */
public class EARValidator implements Validator {

	private static final String[] INTERFACES = { "home", "local-home", "remote", "local" };

	private ApplicationObject appObject;

	private String archivePath;

	private String workDir;

	public EARValidator(ApplicationObject appObject) {
		this.appObject = appObject;
	}

	public EARValidator(String archivePath, String workDir) {
		this.archivePath = archivePath;
		this.workDir = workDir;
	}

	public AbstractResponse validate(Properties props) throws ValidationException {
		AbstractResponse response = new AbstractResponse();
		ApplicationObject app = appObject;
		try {
			if (app == null)
				app = readArchive(new File(archivePath));
		} catch (Exception e) {
			// A failure to read the archive ends validation with a single entry naming the archive
			// file.
			response.add(1, new File(archivePath).getName(), "descriptor", String.valueOf(e.getMessage()));
			return response;
		}
		// A deployed application is checked with its own class loader; an archive gets a new
		// loader over its classes location, with this class's loader as parent.
		ClassLoader loader = appObject != null ? appObject.getClassLoaderInfo().getClassLoader()
				: new ProtonURLClassLoader(app.getClassesLocation(), getClass().getClassLoader());
		DefaultDeployModule deployModule = (DefaultDeployModule) app.getDeployModule();
		EJBJARMetaInfo[] jars = app.getEJBJARMetaInfo();
		Set allBeans = new HashSet();
		// All bean names are gathered first so that an ejb-link may name a bean of any module, not
		// just the current one.
		for (int i = 0; i < jars.length; i++)
			allBeans.addAll(((DefaultEjbModule) jars[i].getEJBModule()).getAllEjbNames());
		for (int i = 0; i < jars.length; i++) {
			String jar = jars[i].getName();
			DefaultEjbModule module = (DefaultEjbModule) jars[i].getEJBModule();
			for (Iterator it = module.getAllEjbNames().iterator(); it.hasNext();) {
				String ejbName = (String) it.next();
				Element bean = module.getBean(ejbName);
				String kind = bean.getNodeName();
				Class beanClass = load(response, loader, jar, ejbName, module.getBeanText(ejbName, "ejb-class"), "bean class");
				Class required = kind.equals("session") ? SessionBean.class : kind.equals("message-driven") ? MessageListener.class : null;
				if (beanClass != null && required != null && !required.isAssignableFrom(beanClass))
					response.add(1, jar, ejbName, "bean class " + beanClass.getName() + " does not implement " + required.getName());
				for (int j = 0; j < INTERFACES.length; j++) {
					Class c = load(response, loader, jar, ejbName, module.getBeanText(ejbName, INTERFACES[j]), INTERFACES[j]);
					if (c != null && j < 2 && kind.equals("session") && !hasCreate(c))
						response.add(1, jar, ejbName, INTERFACES[j] + " " + c.getName() + " has no create method");
				}
				List refs = XMLUtil.getChildren(bean, "ejb-ref");
				refs.addAll(XMLUtil.getChildren(bean, "ejb-local-ref"));
				for (Iterator r = refs.iterator(); r.hasNext();) {
					String link = XMLUtil.getChildText((Element) r.next(), "ejb-link");
					// Only the part after '#' is compared, so "a.jar#Cart" checks Cart; a link
					// with no '#' gives indexOf -1, and the whole link is used.
					if (link != null && !allBeans.contains(link.substring(link.indexOf('#') + 1)))
						response.add(1, jar, ejbName, "ejb-link " + link + " names no bean of the application");
				}
				// Message-driven beans are exempt; an unmapped bean is recorded with code 2 and
				// the JNDI name it would get by default.
				if (!kind.equals("message-driven") && !deployModule.isMapped(jar, ejbName))
					response.add(2, jar, ejbName, "not mapped in the server descriptor: default JNDI name "
							+ deployModule.getJNDIName(jar, ejbName));
			}
		}
		return response;
	}

	private ApplicationObject readArchive(File src) throws Exception {
		// The folder name joins the work folder's own name, the VERSION constant and 1.
		File dir = new File(workDir, new File(workDir).getName() + MelnotecDeployService.VERSION + 1);
		boolean ear = HandlerUtil.hasEntry(src, "META-INF/application.xml");
		// An EAR file is extracted and an EAR folder is copied as is; a plain jar is copied inside
		// the folder under its own name.
		if (ear && src.isFile())
			JAR.extractJar(src.getPath(), dir.getPath());
		else
			FileUtility.copy(src, ear ? dir : new File(dir, src.getName()));
		List modules = ear ? HandlerUtil.getEjbModules(dir) : new ArrayList();
		if (!ear && HandlerUtil.hasEntry(src, HandlerUtil.EJB_DESCRIPTOR))
			modules.add(src.getName());
		return HandlerUtil.makeApplicationObject(dir, 1, modules, HandlerUtil.readEntry(src, HandlerUtil.SERVER_DESCRIPTOR), null);
	}

	private Class load(AbstractResponse response, ClassLoader loader, String jar, String ejbName, String className,
			String what) {
		try {
			// The class is loaded without initialization, so no static initializer runs. Throwable
			// is caught so that linkage errors become entries; a null class name yields null and
			// records nothing.
			return className == null ? null : Class.forName(className, false, loader);
		} catch (Throwable th) {
			response.add(1, jar, ejbName, what + " " + className + " cannot be loaded: " + th);
			return null;
		}
	}

	private boolean hasCreate(Class home) {
		Method[] methods = home.getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().startsWith("create"))
				return true;
		}
		return false;
	}
}
