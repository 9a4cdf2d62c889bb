/*
 * Runs the EJB side of a server node: setContext builds the configuration and the tracking maps,
 * start() creates the timer service, a clustered or standalone pool manager and the admin MBean,
 * and then registers this object with the deploy service. Each application then passes through
 * prepare (code generation), start (binding homes, references, JMS objects and MDBs) and stop or
 * remove (unbinding them again). start(ApplicationObject) binds into per-call temporary maps and
 * merges them into the shared maps only after every step succeeds; on failure it unbinds just
 * those temporaries. The shared maps are keyed by JNDI name, by application name or by
 * "application;jar" strings, and the status, statistics and pool-size methods read them.
 */
package com.melnotec.ejb;

import com.melnotec.ejb.cache.EJBApplicationStartedListener;
import com.melnotec.ejb.cache.EJBCacheObject;
import com.melnotec.ejb.config.EJBServiceProperties;
import com.melnotec.ejb.core.BMPEntityBeanHandler;
import com.melnotec.ejb.core.BeanHandler;
import com.melnotec.ejb.core.BeanHandlerImplBase;
import com.melnotec.ejb.core.CMPEntityBeanHandler;
import com.melnotec.ejb.core.EJBHomeBase;
import com.melnotec.ejb.core.EntityHomeBase;
import com.melnotec.ejb.core.RInterface;
import com.melnotec.ejb.core.StatefullSessionBeanHandler;
import com.melnotec.ejb.gen.CodeGenerationModule;
import com.melnotec.ejb.mdb.MDBHandler;
import com.melnotec.ejb.mdb.MDBHelper;
import com.melnotec.ejb.mdb.MDBPool;
import com.melnotec.ejb.mdb.MDBUtil;
import com.melnotec.ejb.mdb.ServerSessionPoolFactory;
import com.melnotec.ejb.runtime.AbstractCIBase;
import com.melnotec.ejb.runtime.BMP20EntityBeanHandler;
import com.melnotec.ejb.runtime.BeanHandlerBase;
import com.melnotec.ejb.runtime.CIBase;
import com.melnotec.ejb.runtime.CMP20EntityBeanHandler;
import com.melnotec.ejb.runtime.CMP20EntityHomeBase;
import com.melnotec.ejb.runtime.EJBObjectBase;
import com.melnotec.ejb.runtime.HomeBase;
import com.melnotec.ejb.runtime.StatefulSessionBeanHandler;
import com.melnotec.ejb.timer.TimerServiceImpl;
import com.melnotec.ejb.util.BeanDetails;
import com.melnotec.ejb.util.EJBRuntimeRepository;
import com.melnotec.ejb.util.EJBUtil;
import com.melnotec.ejb.util.ProxyContextHolderMap;
import com.melnotec.ejb.util.TransactionUtil;
import com.melnotec.services.admin.spi.MBeanServerAgent;
import com.melnotec.services.cluster.spi.ClusterService;
import com.melnotec.services.ejb.PrepareException;
import com.melnotec.services.ejb.StartException;
import com.melnotec.services.ejb.data.BeanPoolStatus;
import com.melnotec.services.ejb.data.EJBStatsData;
import com.melnotec.services.ejb.spi.EJBService;
import com.melnotec.services.ejb.spi.SessionPersistence;
import com.melnotec.services.ejb.spi.admin.EJBModuleMBean;
import com.melnotec.services.framework.NodeInfo;
import com.melnotec.services.framework.ServiceContext;
import com.melnotec.services.framework.ServiceData;
import com.melnotec.services.framework.exception.ServiceInitializationException;
import com.melnotec.services.framework.exception.ServiceStartException;
import com.melnotec.services.framework.exception.ServiceStopException;
import com.melnotec.services.framework.kernel.ServerKernelImpl;
import com.melnotec.services.j2ee.J2eePrepareException;
import com.melnotec.services.j2ee.J2eeStartException;
import com.melnotec.services.j2ee.spi.ApplicationObject;
import com.melnotec.services.j2ee.spi.DeployService;
import com.melnotec.services.j2ee.spi.EJBJARMetaInfo;
import com.melnotec.services.j2ee.spi.admin.J2EEServerMBean;
import com.melnotec.services.naming.spi.NamingService;
import com.melnotec.services.resource.ResourceException;
import com.melnotec.services.resource.spi.admin.JMSServerAdapterManagerMBean;
import com.melnotec.util.cluster.SessionArchive;
import com.melnotec.util.exception.LinkedException;
import com.melnotec.util.exception.ThrowableHandler;
import com.melnotec.util.io.JAR;
import com.melnotec.util.j2ee.DeploymentProgressListener;
import com.melnotec.util.j2ee.JavaUtil;
import com.melnotec.util.j2ee.xml.DefaultDeployModule;
import com.melnotec.util.j2ee.xml.DefaultEjbModule;
import com.melnotec.util.j2ee.xml.DeployModule;
import com.melnotec.util.j2ee.xml.Ejb20Module;
import com.melnotec.util.j2ee.xml.EjbModule;
import com.melnotec.util.j2ee.xml.ORMapModule;
import com.melnotec.util.jdbc.DatabaseCache;
import com.melnotec.util.messages.MessageDetails;
import com.melnotec.util.messages.PLogger;
import com.melnotec.util.reflect.ClassReflector;
import com.melnotec.util.rmi.ProtonRemoteObject;
import com.melnotec.util.text.TextUtility;
import com.melnotec.util.thread.DeadlockDetectionMatrix;
import com.melnotec.util.validator.Validator;
import com.melnotec.util.xml.XMLUtil;
import com.sun.xml.tree.XmlDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.ejb.EJBHome;
import javax.jms.JMSException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.w3c.dom.Element;

/** EJB service: binds the bean homes of deployed applications, manages bean pools,
 *  message driven beans and timers, both standalone and in a cluster.
 */
public class EJBContainer implements EJBService {

	 /**
	  * Created in start(): a clustered implementation when the node is in a cluster, otherwise a
	  * standalone one. It holds the EJB 1.1 bean handlers that printStatus, the pool-status
	  * fallbacks and unBindEjb11Bean look up by JNDI name.
	  */
	 protected PoolManager poolManager;

    //keep the _MelnotecInternalBindings entries separate from the user bindings.
    //calls to unbindApplication will only unbind user bindings.
    //these maps are used to keep track of bindings.
    protected Map ejb11exportedHomeObjects;  //used for beans.
    /**
     * JNDI name to the generated remote-object Class of an EJB 1.1 bean; unBindEjb11Bean invokes
     * that class's static invalidateHandler method reflectively.
     */
    protected Map remoteEJBObjectClasses;
    /**
     * JNDI name to HomeBase for EJB 2.0 beans. initialize(Properties) also hands this same map
     * instance to CMP20EntityHomeBase, so homes merged here in start become visible there too.
     */
    protected Map localHomeObjects;  //used for beans
    /**
     * Remote JNDI name to the bean's local JNDI name; an absent or empty value means the bean has
     * no local binding to remove.
     */
    protected Map localJNDINames;
    
    
    /**
     * JNDI name to the exported Remote home object of an EJB 2.0 bean; unBindEjb20Bean removes the
     * entry and unexports the object.
     */
    protected Map ejb20exportedHomeObjects;
    /**
     * Application name to a map of jar name to that jar's descriptor description, filled at the
     * end of a successful start.
     */
    protected Map earJarMap;
    /**
     * Key "application;jar" to a map of ejb-name to JNDI name (or, for an MDB, to its
     * "ear;jar;beanClass" key), as built by getBeanJNDIMapping.
     */
    protected Map jarBeansMap;
    /**
     * JNDI name to BeanDetails; stop reads the application, jar and EJB version from it to decide
     * how each bean is unbound.
     */
    protected Map beanDetailsMap;
    
    /**
     * Set by initialize(ServiceData), which has to run before setContext because setContext reads
     * the service properties from it.
     */
    protected ServiceData serviceData;

    /**
     * Created in start(); methods that delegate to it, such as getEJBModules and remove, rely on
     * start() having run.
     */
    private AdminEJBContainer ejbAdmin;

    private static PLogger pLogger=PLogger.getLogger(EJBContainer.class.getName());


    /**
     * Compared case-insensitively with the cluster's EJB persistence type to choose the
     * database-backed session persistence manager.
     */
    public static final String DATABASE_PERSISTENCE = "database";
    /**
     * Token recognised, in any case, in the printStatus argument string to switch to the
     * one-line-per-bean summary.
     */
    public final static String SUMMARY = "summary";

    /**
     * Built in setContext from the service properties; supplies pool, MDB-thread and
     * smart-code-generation settings.
     */
    private EJBServiceProperties ejbContainerDataObject;
    /**
     * Only assigned by createSessionPersistenceManager in the clustered path, so it stays null on
     * a standalone node.
     */
    private SessionPersistenceManager ssnMgr=null;
    private ClusterService clusterService;
    private NodeInfo info;
    private TimerServiceImpl timerService;

    /**
     * Read once when the class loads; the value "iiop" makes the unbind methods unexport homes
     * with PortableRemoteObject, any other value uses the other remote-object runtime.
     */
    private static final String protocol = System.getProperty("com.melnotec.protocol","");
    private CMRFieldBinder cmrFieldBinder;
    private LockService lockService;
    protected NamingService namingService;

    /**
     * Application name to its DeployModule; put at the start of start(ApplicationObject), removed
     * in stop's finally, and its presence tells remove() whether stop must run.
     */
    private Map earNameVsDeployMod;
    /**
     * Application name to the list of JNDI names from the deploy module; stop walks this list to
     * unbind the beans, and modifyBeanPoolSize scans it to find the owning application.
     */
    private Map earNameVsJndiNames;
    /**
     * MDB key to helper details; keys begin with the application name and ";", which is the prefix
     * stopMDBs uses to drop an application's entries.
     */
    private  Map mdbHelperMap;
    
    /**
     * Application name to the set of "server#jndi" links bound for JMS resource references; stop
     * adds these names to its final unbind call.
     */
    private Map appNameVsJmsResJndi = new HashMap();

    /**
     * Application name to the list of MDB destination and connection-factory links;
     * unBindJMSBindings removes them through the JMS adapter manager.
     */
    protected Map appNameVsJMSBindings=new HashMap();
    /**
     * Static, so every instance sees the context given to the last setContext call; most methods,
     * including initialize(Properties), need it to be set first.
     */
    private static ServiceContext serviceContext;

	/**
	 * Set by registerAdmin to the name under which the admin MBean is registered.
	 */
	private ObjectName rootObjectName=null;
	
    /**
     * Static default true, replaced in setContext by the configured value; the redeploy prepare
     * uses it to choose incremental code generation.
     */
    private static boolean smartCodeGen = true;
    private static final String DEFAULT_CACHE_FILE = "ejb-cache.xml";

    /**
     * Used only as a set of method names: each value is null, so only key presence carries
     * meaning.
     */
    protected static final Map restrictedMts = new HashMap();

    static {
        restrictedMts.put("getEJBHome", null);
        restrictedMts.put("getHandle", null);
        restrictedMts.put("getPrimaryKey", null);
        restrictedMts.put("isIdentical", null);
        restrictedMts.put("getEJBMetaData", null);
        restrictedMts.put("getHomeHandle", null);
    }

    /**
     * Order matters here: the cluster service comes first, the lock server has to be bound before
     * the clustered pool manager is built on it, the session persistence manager needs that pool
     * manager, and registerTimerService needs the timer service that start() creates before
     * calling this method. A missing cluster service raises ServiceStartException; the other
     * failures become RuntimeException.
     */
    private void initializeClusteredContainer(EJBServiceProperties ejbContainerDataObject)
    	throws ServiceStartException{

        try {
			clusterService = (ClusterService)serviceContext.getService("ClusterService");
		} catch (Throwable t) {
			throw new ServiceStartException("ANY", "Could not obtain the cluster service", t);
		}
        try {
            lockService = new LockServer();
            try {
                namingService.bind("_MelnotecInternalBindings/_MelnotecLockServer",lockService);
            } catch (NamingException ne) {
                pLogger.logMessage("EJB00001",ne);
                // This RuntimeException is thrown inside the outer try, so the catch below logs it
                // again and replaces it with the "Failed to instantiate LockServer" exception.
                throw new RuntimeException("Failed to bind LockServer");
            }
        } catch (Exception exp) {
            pLogger.logMessage("EJB00002",exp);
            throw new RuntimeException("Failed to instantiate LockServer");
        }

       	// The clustered pool manager is given the lock service just bound, so it must come after
       	// the lock server block.
       	poolManager = new ClusteredPoolManagerImpl(lockService,ejbContainerDataObject, serviceContext);

        try {
            // Needs the poolManager assigned just above; ssnMgr set here is later passed to the
            // clustered admin object.
            createSessionPersistenceManager(clusterService,poolManager);
        } catch(Exception ne) {
            pLogger.logMessage("EJB00003",ne);
            throw new RuntimeException("Failed to initialize the Cluster datastore");
        }
        // timerService is non-null here only because start() calls startTimerService before this
        // method.
        timerService.registerTimerService();
    }

    private void initializeStandAloneContainer(){
        // A standalone node gets no lock server and no session persistence manager; the unbind
        // methods skip the lock-table cleanup because info.isCluster() is false.
        poolManager = new PoolManagerImpl(ejbContainerDataObject, serviceContext);
    }

	
	public ObjectName getServiceRootObjectName(){
		return rootObjectName;
	}
    /**
     * Builds the admin MBean (the clustered variant also receives ssnMgr, so this has to follow
     * the cluster initialisation), derives its ObjectName from the kernel's root MBean name and
     * registers it. A registration failure is only logged; rootObjectName and the returned object
     * are kept either way.
     */
    private AdminEJBContainer registerAdmin(NodeInfo info){
        AdminEJBContainer ejbAdmin=null;
        if(info.isCluster()){
            ejbAdmin =new AdminEJBContainer(ejbContainerDataObject, serviceContext,ssnMgr);
        }else {
            ejbAdmin = new AdminEJBContainer(ejbContainerDataObject, serviceContext);
        }

        //register the admin object with the Admin server.
		 ObjectName rootObjName = serviceContext.getKernel().getRootMBeanObjectName();
		 MBeanServerAgent agent = serviceContext.getKernel().getMBeanServerAgent();
		 MBeanServer mBeanServer = agent.getMBeanServer();
		 
		 rootObjectName = agent.generateObjectName(rootObjName, ejbAdmin);
		 ejbAdmin.setObjectName(rootObjectName);
		 try{
		 	mBeanServer.registerMBean(ejbAdmin,rootObjectName);
		 }catch (Exception ex) { 
			pLogger.logMessage("EJB00004",ex);
		 }
        return ejbAdmin;

    }

    /**
     * Publishes the timer service in EJBRuntimeRepository under "TimerService" so other runtime
     * code can fetch it by that name.
     */
    private void startTimerService(){
        timerService = new TimerServiceImpl(serviceContext);
        EJBRuntimeRepository.put("TimerService",timerService);
    }

    /**
     * Called from setContext, after serviceContext is set, because the naming service is looked up
     * here. It creates every tracking map, then points the cache rule file at the kernel's config
     * directory: with no or blank "cache-rule-file-name" and a config dir of "/srv/node/config",
     * the file becomes "/srv/node/config" + separator + "ejb-cache.xml". Any failure in that part
     * is logged, not thrown.
     */
    public void initialize(Properties props) {
        // These first two maps are plain HashMaps, unlike the synchronized wrappers used for the
        // other bean maps below.
        this.ejb11exportedHomeObjects = new HashMap();
        this.remoteEJBObjectClasses = new HashMap();
        this.earJarMap = Collections.synchronizedMap(new HashMap());
        this.jarBeansMap = Collections.synchronizedMap(new HashMap());
        this.beanDetailsMap = Collections.synchronizedMap(new HashMap());
        this.mdbHelperMap = Collections.synchronizedMap(new HashMap());
        this.localHomeObjects = Collections.synchronizedMap(new HashMap());
        this.localJNDINames = Collections.synchronizedMap(new HashMap());

        this.ejb20exportedHomeObjects = Collections.synchronizedMap(new HashMap());
        this.cmrFieldBinder = new CMRFieldBinder();

        this.earNameVsDeployMod = new HashMap();
        this.earNameVsJndiNames = new HashMap();
        this.namingService = (NamingService)this.serviceContext.getService("NamingService");
        // Passes the live map, not a copy, so later putAll calls in start are seen by the CMP 2.0
        // homes.
        CMP20EntityHomeBase.setHomeInstanceMap(localHomeObjects);

        String configFileName = null;
        try {
            String fileName = props.getProperty("cache-rule-file-name");
            if(fileName == null || fileName.trim().equals("")) {
            	fileName = DEFAULT_CACHE_FILE;
            }

            String configDir = ServerKernelImpl.getDefaultKernel().getConfigDir();
            configFileName = configDir + File.separator + fileName;
            EJBCacheObject.setCacheFile(configFileName);
        } catch(Exception e) {
            pLogger.logMessage("ANY","Could not read the file[" + configFileName + "]",e);
        }
    }

    public void registerApplication(DeployModule deployModule, String archiveName)
    	throws PrepareException {     
    }   

    /**
     * Delegates to the admin object, which exists only after start().
     */
    public EJBModuleMBean[] getEJBModules(String applicationName) {
        return ejbAdmin.getModules(applicationName);
    }
    
    /**
     * Stops message-driven beans only; homes and naming bindings stay in place.
     */
    public synchronized boolean shutdown(){
        shutdownMDBs();
        return true;
    }

    public void shutdownMDBs() {
        MDBUtil.shutdown();
    }

    /**
     * Removes the application's JMS bindings first, then stops its MDBs, then prunes helper
     * entries whose key starts with the application name plus ";". The separator matters: for
     * application "shop", a key "shopping;orders.jar;X" does not match, while "shop;orders.jar;X"
     * does.
     */
    private void stopMDBs(String appName) {
        unBindJMSBindings(appName);
        MDBUtil.stopApp(appName);
        Iterator itr = this.mdbHelperMap.keySet().iterator();
        while(itr.hasNext()){
             String mdbKey = (String)itr.next();
             if(mdbKey.startsWith(appName+";")){
                 itr.remove();
             }
        }
    }

    /**
     * The binding list is removed from the map up front, so a second call for the same application
     * returns at once. If the JMS adapter manager cannot be reached the failure is logged and the
     * method returns with the list already dropped; a NullPointerException during removal ends the
     * loop, while a ResourceException only skips that one binding.
     */
    private void unBindJMSBindings(String appName) {
         List bindings = (List)appNameVsJMSBindings.remove(appName);
         if( bindings == null ) {
            return;
         }
        MBeanServerAgent agent = serviceContext.getMBeanServerAgent();
        JMSServerAdapterManagerMBean jmsManager=null;
        try{
              J2EEServerMBean serverMBean = (J2EEServerMBean)agent.getProxy(serviceContext.getKernel().getRootMBeanObjectName());
              jmsManager = serverMBean.getResourceService().getJMSServerAdapterManagerMBean();	
        }catch(Exception ex){
             pLogger.logMessage("EJB00020",ex);
             return;
        }           
        Iterator itr = bindings.iterator();
        while( itr.hasNext() ) {
              String bindingName = (String)itr.next();
              try{
                   jmsManager.removeImplicitResource(bindingName);
             } catch(NullPointerException e) {
                   pLogger.debug("Couldnot get the JMSServerAdapterManagerMbean from the Resource Service ",e);
                   break;
             } catch(ResourceException re){
                   pLogger.debug("Couldnot unbind "+bindingName);
             }
        }
    }

    /**
     * Drops the two per-application lookups that mark an application as started; stop calls this
     * from its finally block.
     */
    private void removeFromLocalMaps(String appName) {
       this.earNameVsJndiNames.remove(appName);
       this.earNameVsDeployMod.remove(appName);
    }

    /**
     * An application that is not started yields an empty Vector instead of a lookup on the deploy
     * module.
     */
    public List getJNDINames(String earName) {
       if(!earNameVsDeployMod.containsKey(earName)) {
           return new Vector();
       }
       DeployModule deployModule = (DeployModule)this.earNameVsDeployMod.get(earName);
       return ((DefaultDeployModule)deployModule).getJNDINames();
    }

    /**
     * Returns a copy of the jar names, so callers can change it freely; the application must have
     * been started successfully, since earJarMap is only filled then.
     */
    public Set getJarFiles(String earFileName) {
        return new HashSet(((Map)this.earJarMap.get(earFileName)).keySet());
    }

    public Map getEarJarDescriptionMap() {
        return this.earJarMap;
    }

    /**
     * Rebuilds jar name to bean map by forming the "ear;jar" key for each jar; for ear "shop" and
     * jar "orders.jar" the lookup key is "shop;orders.jar".
     */
    public Map getJarBeansMap(String earFileName) {
        Map map = new HashMap();
        Map jarFiles =(Map) this.earJarMap.get(earFileName);
        Iterator itr = jarFiles.keySet().iterator();
        while(itr.hasNext()) {
            String jarName = (String)itr.next();
            map.put(jarName,jarBeansMap.get(earFileName + ";" + jarName));
        }
        return map;
    }

    /**
     * Prints every bean: MDB status first, then the EJB 1.1 and EJB 2.0 bean status, then the
     * lock-thread matrix.
     */
    public void printStatus(PrintWriter pw) {
        Object[] ejb11JndiNames = this.ejb11exportedHomeObjects.keySet().toArray(); 
        Object[] ejb20JndiNames = this.localHomeObjects.keySet().toArray();
        printMDBStatus(pw);
        printStatus(pw,ejb11JndiNames,ejb20JndiNames);
        printDeadlockMatrix(pw);
    }

    /**
     * Parses the space-separated arguments into EJB 1.1 and 2.0 name sets. In summary mode only
     * EJB 2.0 beans are printed, and if no 2.0 name was given all local homes are used; so
     * "summary" alone summarises every 2.0 bean, while "summary A" with A a 2.0 name summarises
     * only A.
     */
    public void printStatus(PrintWriter pw,String args) {
        Set ejb11JndiNames = new HashSet();
        Set ejb20JndiNames = new HashSet();
        boolean isSummary = constructJndiNamesSet(pw, args, ejb11JndiNames, ejb20JndiNames);
        if(isSummary) {
            if(ejb20JndiNames.isEmpty()) {
                // Uses the live key set; toArray below takes a snapshot, so later sorting does not
                // touch the map.
                ejb20JndiNames = this.localHomeObjects.keySet();
            }
            printSummary(pw,ejb20JndiNames.toArray());
        } else {
            printStatus(pw, ejb11JndiNames.toArray(), ejb20JndiNames.toArray());
        }
    }

    /**
     * Each token is checked in a fixed order: EJB 1.1 names first, then EJB 2.0 names, then the
     * case-insensitive summary keyword; anything else is reported on the writer and ignored. The
     * two caller sets are filled in place and the method returns whether the keyword appeared.
     */
    private boolean constructJndiNamesSet(PrintWriter pw, String args,Set ejb11JndiNames, Set ejb20JndiNames) {
        Set ejb11JndiNameSet = this.ejb11exportedHomeObjects.keySet();
        Set ejb20JndiNameSet = this.localHomeObjects.keySet();

        StringTokenizer st = new StringTokenizer(args," ");
        boolean summary = false;
        while(st.hasMoreTokens()) {
            String jndiName = st.nextToken();
            if(ejb11JndiNameSet != null && ejb11JndiNameSet.contains(jndiName)) {
                ejb11JndiNames.add(jndiName);
            } else if(ejb20JndiNameSet != null && ejb20JndiNameSet.contains(jndiName)) {
                ejb20JndiNames.add(jndiName);
            } else if(jndiName.equalsIgnoreCase(SUMMARY)) {
                summary = true;
            } else {
                pw.println("Ignoring invalid jndi name ["+ jndiName +"]");
            }
        }
        return summary;
    }

    /**
     * The map supplies only the keys; each helper is fetched again from MDBUtil by that key before
     * printing.
     */
    private void printMDBStatus(PrintWriter pw) {
        if(mdbHelperMap.size()>0){
            pw.println("++++---MDB STATUS---+++");
            Iterator iter = mdbHelperMap.keySet().iterator();
            while(iter.hasNext()){
                String mdbKey = (String)iter.next();
                MDBHelper mdbHelper = MDBUtil.getMDBHelper(mdbKey);
                pw.println(mdbHelper.toString());
                pw.println("------");
            }
        }
    }

    /**
     * Prints a header row and then one row per EJB 2.0 name, sorted. The name column is 20 wide
     * and each other header is padded to its own length plus one to four spaces, for example
     * "InUse" takes 6 columns and "Stores" takes 10; the rest of each row comes from the handler's
     * summary output.
     */
    private void printSummary(PrintWriter pw, Object[] ejb20JndiNames) {
        if(ejb20JndiNames.length > 0) {
            Arrays.sort(ejb20JndiNames);
            pw.println("++++--- EJB20 Summary ---+++");
            pw.println();
            pw.print(TextUtility.leftAlign("JNDI Name",20));
            pw.print(TextUtility.leftAlign("InUse",("InUse".length()+1)));
            pw.print(TextUtility.leftAlign("CacheHits",("CacheHits".length()+1)));
            pw.print(TextUtility.leftAlign("PKWaits",("PKWaits".length()+1)));
            pw.print(TextUtility.leftAlign("PoolWaits",("PoolWaits".length()+1)));
            pw.print(TextUtility.leftAlign("MethCalls",("MethCalls".length()+1)));
            pw.print(TextUtility.leftAlign("TxnUsed",("TxnUsed".length()+3)));
            pw.print(TextUtility.leftAlign("Loads",("Loads".length()+4)));
            pw.print(TextUtility.leftAlign("Stores",("Stores".length()+4)));

            pw.println();
            pw.println();
            for(int i = 0 ; i < ejb20JndiNames.length;i++) {
                String jndiName = (String)ejb20JndiNames[i];
                HomeBase homeBase = (HomeBase)this.localHomeObjects.get(jndiName);
                BeanHandlerBase beanHandler = homeBase.__melnotec_getBeanHandlerBase();
                pw.print(TextUtility.leftAlign(jndiName,20));
                beanHandler.summary(pw);
                pw.println();
            }
            pw.println();
        }
    }

    /**
     * For EJB 1.1 names the pool manager's handler must exist or the bean is skipped silently. The
     * handler class name is shortened for display: "a.b.StatelessSessionBeanHandler" loses
     * everything up to the last dot and then the trailing "Handler", printing
     * "StatelessSessionBean". Entity homes also get counts over their registered remote objects,
     * where a single object can add to the locked, marked and in-transaction counts at once.
     */
    private void printStatus(PrintWriter pw, Object[] ejb11JndiNames, Object[] ejb20JndiNames) {
        if(ejb11JndiNames.length > 0) {
            Arrays.sort(ejb11JndiNames);
            for(int i = 0 ; i < ejb11JndiNames.length;i++) {
                String ejbJNDIName = (String)ejb11JndiNames[i];
                int locked = 0;
                int inTransaction = 0;
                int marked = 0;

                BeanHandler beanHandler = poolManager.getBeanHandler(ejbJNDIName);
                if(beanHandler != null){
                    EJBHome homeObj = (EJBHome)this.ejb11exportedHomeObjects.get(ejbJNDIName);
                    pw.println("Status for  Bean " + ejbJNDIName);
                    String bhnName=beanHandler.getClass().getName();
                    int idx=bhnName.lastIndexOf(".");
                    if(idx>0) bhnName = bhnName.substring(idx+1);
                    // The check is idx > 0, so a simple name that is exactly "Handler" or does not
                    // contain it stays unchanged.
                    idx=bhnName.lastIndexOf("Handler");
                    if(idx>0) bhnName = bhnName.substring(0,idx);
                    pw.println(bhnName);
                    if(homeObj instanceof EntityHomeBase){
                        Map registeredRemoteObjects = ((EntityHomeBase)homeObj).getRegisteredRemoteObjects();
                        Object[] keys = registeredRemoteObjects.keySet().toArray();
                        for(int ii = 0;ii < keys.length;ii++){
                            RInterface ri = (RInterface)keys[ii];
                            if(ri.__melnotec_isLocked()){
                                locked++;
                            }
                            if(ri.__melnotec_hasTransaction()){
                                inTransaction++;
                            }
                            if(ri.__melnotec_isMarkedForUnlock()){
                                marked++;
                            }
                        }
                        pw.println("Number of Beans locked\t\t\t\t= "+locked);
                        pw.println("Number of Beans marked for Unlock\t= "+marked);
                        pw.println("Number of Beans in Transaction\t\t= "+inTransaction);
                        pw.println("Registered EJBObjects Size\t\t\t= "+registeredRemoteObjects.size());
	
                    }	
                    beanHandler.printStatus(pw);
                    pw.println();
                    pw.println("------");
                }
                      
            }
        }

        // EJB 2.0 beans are reported through the handler reached from each local home, so every
        // name here has to be present in localHomeObjects.
        if(ejb20JndiNames.length > 0) {
            Arrays.sort(ejb20JndiNames);
            pw.println("++++---EJB20 STATUS---+++");

            for(int i = 0 ; i < ejb20JndiNames.length;i++) {
                String jndiName = (String)ejb20JndiNames[i];
                HomeBase homeBase = (HomeBase)this.localHomeObjects.get(jndiName);
                BeanHandlerBase beanHandler = homeBase.__melnotec_getBeanHandlerBase();
                pw.println("JNDI Name : " + jndiName);
                pw.println(beanHandler.toString());
                pw.println("------");
            }
        }
    }

    /** Based on the security role to role mapping defined, this method constructs a single map
     * which maps all the security role-refs to roles.
     */
    protected Map getRoleMappings(DeployModule deployModule, EjbModule ejbModule, String ejbName) {

        // The realm mappings returned for the module receive the extra role-ref entries and are
        // returned; a role-ref whose developer role has no realm mapping is stored with a null
        // value. Example: ref "admin" to role "Manager" to realm role "staff" adds "admin" to
        // "staff".
        Map map = ((DefaultDeployModule)deployModule).getRoleRealmRoleMappings(ejbModule.getModuleName());
        Map map1 = ((DefaultEjbModule)ejbModule).getSecurityRoleRefMappings(ejbName);

        Iterator itr = map1.keySet().iterator();
        while(itr.hasNext()) {
              String roleRef = (String)itr.next();
              //this is role defined by-the ejb developer.
              String roleName = (String)map1.get(roleRef);  
              //take this role and look for its mapping in the  mappings.
              String realmRole = (String)map.get(roleName);
              //the role-ref is now mapped to the realm's role.
              map.put(roleRef,realmRole);
        }
        return map;
    }

    /** From the deployment descriptors, the EJB developer would have a few roles that
     * can execute a method. The realms would know which users would be having those roles
     * So, for security to occur, the authenticated users should be checked against a list
     * of posiible roles specific to each method. This method reads the deplyment file and
     * creates a map from each home and remote method signature to its realm roles.
     */
    protected HashMap getBeanRealms(DeployModule deployModule, EjbModule ejbModule, String ejbName, Class homeClass, Class remoteClass) {
        // Keys are method signatures built from the method name and parameter type names. Home
        // methods are processed first and remote methods second, so a remote method with the same
        // signature as a home method replaces the home entry.
        HashMap map = new HashMap();
        Method[] methods = homeClass.getMethods();

        for(int i = 0;i < methods.length;i++){
            Method metd = methods[i];
            String[] paramTypes = ClassReflector.getParameterTypeNames(metd);
            Set roleSet = ((DefaultEjbModule)ejbModule).getRolesForMethod(ejbName,metd.getName(),paramTypes,"Home");
            List realmLs = ((DefaultDeployModule)deployModule).getSecurityRoleMapping(roleSet,ejbModule.getModuleName());
            map.put(JavaUtil.getMethodSignature(metd.getName(),paramTypes),realmLs.toArray());
        }
        methods = remoteClass.getMethods();
        for(int i = 0;i < methods.length;i++){
            Method metd = methods[i];
            String[] paramTypes = ClassReflector.getParameterTypeNames(metd);
            Set roleSet = ((DefaultEjbModule)ejbModule).getRolesForMethod(ejbName,metd.getName(),paramTypes,"Remote");
            List realmLs = ((DefaultDeployModule)deployModule).getSecurityRoleMapping(roleSet,ejbModule.getModuleName());
            map.put(JavaUtil.getMethodSignature(metd.getName(),paramTypes),realmLs.toArray());
        }
        return map;
    }

    /**
     * Runs after every module's beans are bound, so links can point into any jar of the
     * application. Each ejb-ref is bound with type "ejb-ref"; EJB 2.0 modules also bind their
     * ejb-local-refs with the same type. The first naming failure aborts with a StartException,
     * which start turns into a rollback of the application.
     */
    protected void bindEJBReferences(List ejbArchives, DeployModule deployModule)
        throws StartException {
        Iterator moduleIterator=ejbArchives.iterator();

        while(moduleIterator.hasNext()){
            EjbModule ejbModule =(EjbModule)moduleIterator.next();
            String jarName = ejbModule.getModuleName();

            List ejbNames = ((DefaultEjbModule) ejbModule).getAllEjbNames();
            Iterator nameIterator = ejbNames.iterator();
            while(nameIterator.hasNext()) {
                String ejbName = (String) nameIterator.next();
                List references = ejbModule.getEjbRefernces(ejbName);
                Iterator itr1 = references.iterator();
                while(itr1.hasNext()) {
                    Element reference = (Element)itr1.next();

                    String referenceName = XMLUtil.getTextFor(reference, "ejb-ref-name");
                    String referenceLink = ((DefaultDeployModule) deployModule).getEjbEjbRefLink(jarName, ejbName, referenceName);
                    try {
                        Properties props = new Properties();
                        props.setProperty("type", "ejb-ref");
                        namingService.bindReference(ejbModule.getEnterpriseName(),jarName, ejbName, referenceName, referenceLink, props);
                    } catch (NamingException ne) {
                        throw new StartException("EJB00014",referenceName,ejbName,ne);
                    }
                }
                
                if(((DefaultEjbModule)ejbModule).getEJBVersion() == 2) { //ejb-local-ref applies to ejb-2.0 modules only.
                    references=((Ejb20Module)ejbModule).getLocalEjbRefernces(ejbName);
                    itr1 = references.iterator();
                    while(itr1.hasNext()) {
                        Element reference = (Element)itr1.next();
                        String referenceName = XMLUtil.getTextFor(reference, "ejb-ref-name");
                        String referenceLink = ((DefaultDeployModule) deployModule).getEjbEjbLocalRefLink(jarName, ejbName, referenceName);
                        try {
                            Properties props = new Properties(); 
                            props.setProperty("type","ejb-ref");
                            namingService.bindReference(ejbModule.getEnterpriseName(),jarName, ejbName, referenceName, referenceLink, props);
                        } catch (NamingException ne) {
                            throw new StartException("EJB00073",referenceName,ejbName,ne);
                        }    
                    }
                }
            }
        }
    }

    /**
     * Chooses the binder by EJB version. The 2.0 binder fills the temporary local and exported
     * home maps and the MDB details, but writes local JNDI names straight into the shared
     * localJNDINames map; the 1.1 binder only fills the remote maps.
     */
    private void bindBeans(String appName,Map tempBeanDetailsMap, Map tempEjb11exportedHomeObjects,
         Map tempRemoteEJBObjectClasses,Map mdbDetails,EjbModule ejbModule,ClassLoader beanClassLoader,	
                                DeployModule deployModule,ORMapModule orMapModule,
                                    Map tempLocalHomeObjects, Map tempEjb20exportedHomeObjects,
                                        DeploymentProgressListener deploymentListener) throws StartException {
        pLogger.logMessage("EJB00015",ejbModule.getModuleName());
        if(((DefaultEjbModule) ejbModule).getEJBVersion() == 2) {
            EJB20BeanBinder ejbBeanBinder = new EJB20BeanBinder(appName, tempBeanDetailsMap, tempEjb11exportedHomeObjects,
                tempRemoteEJBObjectClasses,this.poolManager,tempLocalHomeObjects, this.localJNDINames, tempEjb20exportedHomeObjects, this.info,this.ejbContainerDataObject, this.serviceContext);
                ejbBeanBinder.bindBeanHomes(mdbDetails, (Ejb20Module )ejbModule, beanClassLoader, deployModule, orMapModule ,deploymentListener);
        } else {
            EJBBeanBinder ejbBeanBinder = new EJBBeanBinder(appName, tempBeanDetailsMap, tempEjb11exportedHomeObjects,
                tempRemoteEJBObjectClasses,this.poolManager, this.info,this.ejbContainerDataObject, this.serviceContext);
            ejbBeanBinder.bindBeanHomes(ejbModule,beanClassLoader, deployModule, orMapModule, deploymentListener);
        }
    }

    /**
     * MDBs have no home JNDI name, so they are keyed "ear;jar;beanClass" instead: ear "shop", jar
     * "orders.jar" and class "OrderListener" give "shop;orders.jar;OrderListener". Other beans map
     * to the JNDI name from the deploy module.
     */
    protected Map getBeanJNDIMapping(EjbModule ejbModule,DeployModule  deployModule) {
        HashMap map = new HashMap();
        List ejbNames = ((DefaultEjbModule) ejbModule).getAllEjbNames();
        Iterator nameIterator = ejbNames.iterator();
        String mdBeanMapKey;
        String earName;
        String beanClassName;
        while(nameIterator.hasNext()) {
            String ejbName = (String) nameIterator.next();
            if(((DefaultEjbModule)ejbModule).getEJBVersion() ==2 && ((Ejb20Module)ejbModule).isMDB(ejbName)){
                earName=ejbModule.getEnterpriseName();
                beanClassName=((Ejb20Module)ejbModule).getClassName(ejbName);
                mdBeanMapKey=earName+";"+ejbModule.getModuleName()+";"+beanClassName;
                map.put(ejbName,mdBeanMapKey);

            }else{
            map.put(ejbName, ((DefaultDeployModule)deployModule).getJNDIName(ejbModule.getModuleName(),ejbName));
            }

        }
        return map;
    }

    public  Map getJNDIBeanDetailsMap(){
        return beanDetailsMap;
    }
    
    public  Map getJarBeansMap(){
        return jarBeansMap;
    }
    /**
     * An EJB 2.0 local home is checked first; otherwise the EJB 1.1 handler is taken from the pool
     * manager. The third constructor argument is always passed as -1.
     */
    public BeanPoolStatus getBeanPoolStatus(String jndiName) {
    	
        HomeBase homeBase=null;
        homeBase=(HomeBase)this.localHomeObjects.get(jndiName);
        BeanHandlerBase bh=null;
        if(homeBase!=null){
            bh=homeBase.__melnotec_getBeanHandlerBase();
            return new BeanPoolStatus(bh.getBeanPoolSize(),bh.getMinBeanPoolSize(),-1,bh.getCreatedCount(),bh.getFreePoolSize(),bh.getReadyPoolSize());
        }else{
            BeanHandlerImplBase bh1= (BeanHandlerImplBase)poolManager.getBeanHandler(jndiName);
            return new BeanPoolStatus(bh1.getBeanPoolSize(),bh1.getMinBeanPoolSize(),-1,bh1.getCreatedCount(),bh1.getFreePoolSize(),bh1.getReadyPoolSize());
        }


    }

   /**
    * For an MDB only the pool's cumulative created and destroyed counts, cast to int, are filled
    * and every other counter stays 0. For other beans the 2.0 handler family is tried before the
    * 1.1 family; stateful session handlers report timed-out beans, CMP and BMP entity handlers
    * report threads waiting on primary keys.
    */
   public EJBStatsData getEJBStatsData(String jndiName,String earName, String ejbName,Ejb20Module ejbModule) {
        BeanHandlerBase bh=null;
        HomeBase homeBase = null;
        BeanHandlerImplBase bh1=null;
        
        int waitingThreadCount = 0;
        int pkWaitingThreadCount = 0;
        int instantionCount = 0;
        int exceptionEmissionCount = 0; 
        int timeoutBeanCount = 0;
        int destroyCount = 0;
        
        if(ejbModule.isMDB(ejbName)){
            String key = MDBUtil.key(ejbModule, ejbName);
            MDBPool mdbPool  = MDBUtil.getMDBPool(key);
            if (mdbPool != null) {
                instantionCount = (int) mdbPool.
                                  getCumulativeObjCount();
                destroyCount = (int) mdbPool.
                                  getCumulativeDestroyedObjects();
            }                 
        }else{

            homeBase=(HomeBase)this.localHomeObjects.get(jndiName);

            if(homeBase!=null){
                bh=homeBase.__melnotec_getBeanHandlerBase();
                waitingThreadCount = bh.getWaitingThreadCount();
                instantionCount = bh.getInstantationCount();
                exceptionEmissionCount = bh.getExceptionEmissionCount();

                if(bh instanceof StatefulSessionBeanHandler){
                    timeoutBeanCount =  bh.getTimeOutBeanCount();
                }else if(bh instanceof CMP20EntityBeanHandler){
                    pkWaitingThreadCount = ((CMP20EntityBeanHandler) bh).getPkWaitingThreadCount();
                }else if(bh instanceof BMP20EntityBeanHandler){
                    pkWaitingThreadCount = ((BMP20EntityBeanHandler) bh).getPkWaitingThreadCount();
                }
                destroyCount = bh.getDestroyCount();
            }else{
                bh1=(BeanHandlerImplBase)poolManager.getBeanHandler(jndiName);
                waitingThreadCount = bh1.getWaitingThreadCount();
                instantionCount = bh1.getInstantationCount();
                exceptionEmissionCount = bh1.getExceptionEmissionCount();

                if(bh1 instanceof StatefullSessionBeanHandler){
                    timeoutBeanCount =  bh1.getTimeOutBeanCount();
                }else if(bh1 instanceof CMPEntityBeanHandler){
                    pkWaitingThreadCount = ((CMPEntityBeanHandler) bh1).getPkWaitingThreadCount();
                }else if(bh1 instanceof BMPEntityBeanHandler){
                    pkWaitingThreadCount = ((BMPEntityBeanHandler) bh1).getPkWaitingThreadCount();
                }
                destroyCount = bh1.getDestroyCount();
            }
        }
        return new EJBStatsData(waitingThreadCount, pkWaitingThreadCount, instantionCount,
                        timeoutBeanCount, destroyCount, exceptionEmissionCount);
    }

    /**
     * Resolves the bean's JNDI name through the "ear;jar" entry of jarBeansMap, so the jar must
     * belong to a started application.
     */
    public BeanPoolStatus getBeanPoolStatus(String earName,String jarName, String beanName) {
        Map map = (Map)this.jarBeansMap.get(earName + ";" + jarName);
        String jndiName = (String)map.get(beanName);
        return getBeanPoolStatus(jndiName);
    }

    /**
     * The current maximum is read first so that a failed resize returns the unchanged value. After
     * a successful resize the new size is also written into the deploy module of the first
     * application whose JNDI-name list contains this name; a failure in that step is logged and
     * the resize stays in effect.
     */
    public synchronized int modifyBeanPoolSize(String jndiName, int poolSize) {
        HomeBase homeBase = (HomeBase)this.localHomeObjects.get(jndiName);
		int maxSize = getBeanPoolStatus(jndiName).getMaxPoolSize();
		
        if(homeBase!=null){
            BeanHandlerBase bh=homeBase.__melnotec_getBeanHandlerBase();
            try{
                maxSize= bh.modifyBeanPoolSize(poolSize);
            }catch(Exception e){
                pLogger.logMessage("EJB00016",e);
                return maxSize;
            }
        }else{
            try{
                maxSize = poolManager.modifyBeanPoolSize(jndiName, poolSize);
            }catch(Exception e){
                pLogger.logMessage("EJB00016",e);
                return maxSize;
            }
        }
        try{

            Iterator itr = this.earNameVsJndiNames.keySet().iterator();
            while(itr.hasNext()){
                String earName = (String)itr.next();
                Collection jndiNames = (Collection)earNameVsJndiNames.get(earName);
                if(jndiNames.contains(jndiName)){
                    DeployModule deployModule = EJBUtil.getDeployModule(earName);
                    Map jndiNameVsJarName = ((DefaultDeployModule)deployModule).getBeanJndiNameJarNameMapping();
                    String jarName = (String)jndiNameVsJarName.get(jndiName);
                    String ejbName = ((DefaultDeployModule)deployModule).getJndiEjbNameMapping(jndiName);
                    ((DefaultDeployModule)deployModule).setMaxPoolSize(jarName,ejbName,String.valueOf(poolSize));
                    break;
                }
            }
        }catch(Exception ioe){
            pLogger.logMessage("EJB00016",ioe);
        }
        return maxSize;
    }

    /**
     * Only the maximum is applied; the minimum size and the low-activity interval are not passed
     * on.
     */
    public synchronized int modifyBeanPoolSize(String jndiName, int maxPoolSize, int minPoolSize, int lowActivityInterval) {
        return modifyBeanPoolSize(jndiName,maxPoolSize);
    }

    public List getAllApplications() {
        throw new RuntimeException("TODO -- Implementation pending.");
    }

    public List getRunningApplications() {
        throw new RuntimeException("TODO -- Implementation pending.");
    }

    EJBHomeBase getEJBHomeBase(String jndiName) {
        return (EJBHomeBase)this.ejb11exportedHomeObjects.get(jndiName);
    }

    /**
     * Binds resource-env-refs with type "resource-env-ref"; EJB 1.1 modules are skipped because
     * only 2.0 descriptors carry them. Any naming failure aborts with a StartException naming the
     * application, bean and reference.
     */
    private void bindResourceEnvReferences(List ejbArchives, DeployModule deployModule)
        throws StartException {

        Iterator moduleIterator=ejbArchives.iterator();

        while(moduleIterator.hasNext()){
            EjbModule ejbModule =(EjbModule)moduleIterator.next();
            if(((DefaultEjbModule)ejbModule).getEJBVersion() == 1)
                continue;

            String jarName = ejbModule.getModuleName();

            List ejbNames = ((DefaultEjbModule) ejbModule).getAllEjbNames();
            Iterator nameIterator = ejbNames.iterator();
            while(nameIterator.hasNext()) {
                String ejbName = (String) nameIterator.next();
                List references = ((Ejb20Module)ejbModule).getResEnvRefernces(ejbName);
                Iterator refItr = references.iterator();
                while(refItr.hasNext()) {
                    Element reference = (Element)refItr.next();
                    String referenceName = XMLUtil.getTextFor(reference, "resource-env-ref-name");
                    String referenceLink = ((DefaultDeployModule) deployModule).getResEnvRefLink(jarName, ejbName, referenceName);
                    try {
                        Properties props = new Properties();
                        props.setProperty("type", "resource-env-ref");
                        namingService.bindReference(ejbModule.getEnterpriseName(),jarName, ejbName, referenceName, referenceLink, props);
                    } catch (NamingException ne) {
                        throw new StartException("EJB00017",ejbModule.getEnterpriseName(),ejbName,referenceName,ne);
                    }
                }

            }
        }
    }

    /**
     * Runs after all modules are bound so each module's CMR fields can resolve local homes from
     * the whole application's temporary map.
     */
    private void callCMRFieldBinder(List ejb20List, DeployModule deployModule,
          ClassLoader  beanClassLoader,Map tempLocalHomeObjects) throws StartException{

        for(int i=0;i<ejb20List.size();i++){
                 cmrFieldBinder.bindCMRFieldBinderMaps((Ejb20Module)ejb20List.get(i),
                                        beanClassLoader,deployModule, tempLocalHomeObjects);
        }
    }

    /**
     * A persistence type of "database" in any case gives the database-backed manager, any other
     * value the in-memory one. The manager is then bound in the naming service under an internal
     * name; failures are logged and rethrown, and initializeClusteredContainer turns them into a
     * RuntimeException.
     */
    private void createSessionPersistenceManager(ClusterService cs, PoolManager poolManagerImpl) throws Exception {
        try {
            String ejbPersistanceType = cs.getEjbPersistenceType();
            if(ejbPersistanceType.equalsIgnoreCase(DATABASE_PERSISTENCE)){
                ssnMgr =new DBSessionPersistenceManager(cs.getSessionPersistenceDataForEJBCluster(), poolManagerImpl, serviceContext);
            }else{
                ssnMgr =new InMemorySessionPersistenceManager(poolManagerImpl, serviceContext);
            }
        } catch (Exception ex) {
            pLogger.logMessage("EJB00018",ex);
            throw ex;
        }

        try{
            namingService.bind("_MelnotecInternalBindings/_SessionPersistenceManager",ssnMgr);
        } catch (NamingException ne) {
            pLogger.logMessage("EJB00019",ne);
            throw ne;
        }
    }

     
    /**
     * A RemoteException is swallowed and null returned; ssnMgr is only set on a clustered node.
     */
    public SessionArchive getSessionArchive(){
		SessionArchive sessionArchive = null;
        try{
             sessionArchive = ssnMgr.getSessionArchive();
        }catch(RemoteException shouldNotHappen){
        }
        return sessionArchive;
    }

    public void setSessionArchive(SessionArchive sessionArchive){
        try{
            ssnMgr.setSessionArchive(sessionArchive);
        }catch(RemoteException shouldNotHappen){
        }
    }

    /**
     * The persistence manager is cast to SessionPersistence; a RemoteException is logged at debug
     * level and the state change is dropped.
     */
    public void handleSessionBeanStateChange(String key,byte[] bytes,long timeOut,int method_id){
        try{
            ((SessionPersistence)ssnMgr).handleSessionBeanStateChange(key, bytes, timeOut, method_id);
        }catch(RemoteException re){
            pLogger.debug("Could not handle session bean statechange for the bean with key["+key+"]",re);
        }
    }

    /**
     * Passes another node's timer state to the timer service.
     */
    public void handleTimerStateChanges(String nodeName, Object[] timers){
        timerService.handleStateChange(nodeName,timers);
    }

    /**
     * Binds the JMS objects an application reaches through its descriptors: connection-factory
     * resource-refs for every module, and Queue or Topic resource-env-refs when the module's DTD
     * id is the EJB 2.0 one. Each link is "server#jndi": "jmsA#jms/OrdersQCF" gives server "jmsA"
     * and target "jms/OrdersQCF". A link without "#" makes indexOf return -1, so the server
     * substring throws StringIndexOutOfBoundsException, reported as a StartException.
     */
    private void bindExternalJMSObjects(EjbModule ejbModule,DeployModule deployModule,String appName)throws StartException {
       Set jmsObjects = new HashSet();
       Ejb20Module ejb20Module=null;
       List beans = ((DefaultEjbModule)ejbModule).getAllEjbNames();
       boolean is20Module=false;
       if(ejbModule.getDTDId().equals(Ejb20Module.PUBLIC_DTD_ID)){
           is20Module=true;
           ejb20Module=(Ejb20Module)ejbModule;
       }
       Iterator beanItr = beans.iterator();
       while(beanItr.hasNext()){
           String nextBean = (String)beanItr.next();
           List resourceRefList =  ejbModule.getResourceReferences(nextBean);
           for(int i=0;i<resourceRefList.size();i++){
               Element element = (Element)resourceRefList.get(i);
               String resType = XMLUtil.getTextFor(element, "res-type");
               // Only these four factory types are bound; other resource-ref types are left to
               // other services.
               if(resType.equals("javax.jms.QueueConnectionFactory")
                  || resType.equals("javax.jms.TopicConnectionFactory")
                   || resType.equals("javax.jms.XATopicConnectionFactory")
                   || resType.equals("javax.jms.XAQueueConnectionFactory"))
               {
                   String server_resJndiName = null;
                   String serverName = null;
                   String resJndiName = null;
                   try {
                        String resRefName = XMLUtil.getTextFor(element, "res-ref-name");
                        server_resJndiName = ((DefaultDeployModule) deployModule).getEjbResourceMapLink(ejbModule.getModuleName(), nextBean, resRefName);
                        resJndiName = server_resJndiName.substring(server_resJndiName.indexOf("#")+1);
                        serverName = server_resJndiName.substring(0,server_resJndiName.indexOf("#"));

                        bindJMSObject(serverName,server_resJndiName,resJndiName,resType);
                        jmsObjects.add(server_resJndiName);
                   }catch(ResourceException re) {
                         throw new StartException("EJB00068",server_resJndiName,resJndiName,serverName,re);
                   }catch(StringIndexOutOfBoundsException sio) {
                         throw new StartException("EJB00069",server_resJndiName,sio);
                   }    
               }
           }

           if(is20Module) {
               List resEnvEntryList = ejb20Module.getResEnvRefernces(nextBean);
               for(int elemIndex=0;elemIndex<resEnvEntryList.size();elemIndex++) {
                    Element element = (Element)resEnvEntryList.get(elemIndex);
                    String resType = XMLUtil.getTextFor(element, "resource-env-ref-type");
                    if(resType.equals("javax.jms.Queue")
                       || resType.equals("javax.jms.Topic")) {
                           String server_resJndiName = null;
                           String serverName = null;
                           String resJndiName = null;
                           try {
                                String resEnvName = XMLUtil.getTextFor(element, "resource-env-ref-name");
                               server_resJndiName = ((DefaultDeployModule) deployModule).getResEnvRefLink(ejbModule.getModuleName(), nextBean, resEnvName);
                               resJndiName = server_resJndiName.substring(server_resJndiName.indexOf("#")+1);
                               serverName = server_resJndiName.substring(0,server_resJndiName.indexOf("#"));

                               bindJMSObject(serverName,server_resJndiName,resJndiName,resType);
                               jmsObjects.add(server_resJndiName);
                           }catch(ResourceException re) {
                                 throw new StartException("EJB00068",server_resJndiName,resJndiName,serverName,re);
                           }catch(StringIndexOutOfBoundsException sio) {
                                 throw new StartException("EJB00069",server_resJndiName,sio);
                           }
                   }
               }

           }
           // Merged once per bean, so the application's set accumulates links from every bean and
           // every module started.
           Set jmsResJndiSet = (Set)appNameVsJmsResJndi.get(appName);
           if(jmsResJndiSet != null) {
              jmsResJndiSet.addAll(jmsObjects);
           } else {
              jmsResJndiSet = jmsObjects;
              appNameVsJmsResJndi.put(appName,jmsResJndiSet);
           }
       }
    }

    /**
     * Binds each MDB's destination link using the destination type from the descriptor as the JMS
     * type, and records the links so unBindJMSBindings can remove them when the application stops.
     */
    private void bindDestinationsForMDBs(Ejb20Module ejbModule,DeployModule deployModule,String appName) throws StartException {
        List mdbList = ejbModule.getMDBeans();
        List destinationBindings = new ArrayList();
        String  server_destLink = null;
        String  serverName = null;
        String  resJndiName = null;
        try{
            for(int i=0;i<mdbList.size();i++){
                String ejbName  = (String)mdbList.get(i);
                server_destLink = ((DefaultDeployModule)deployModule).getDestinationLink(ejbModule.getModuleName(),ejbName);
                resJndiName = server_destLink.substring(server_destLink.indexOf("#")+1);	
                serverName = server_destLink.substring(0,server_destLink.indexOf("#"));
				
                bindJMSObject(serverName,server_destLink,resJndiName,ejbModule.getMessageDestinationType(ejbName));
                destinationBindings.add(server_destLink);
            }
        }catch(ResourceException re){
            throw new StartException("EJB00068",server_destLink,resJndiName,serverName,re);
        }catch(StringIndexOutOfBoundsException sio){
            throw new StartException("EJB00069",server_destLink,sio);
        }
        List l = (List)this.appNameVsJMSBindings.get(appName);
        if (l != null) {
            l.addAll(destinationBindings);
        } else {
            l = destinationBindings;
            this.appNameVsJMSBindings.put(appName,l);
        }
    }

    /**
     * A "javax.jms.Queue" destination gets an XA queue connection factory; every other destination
     * type gets an XA topic factory. Links are parsed like the destination links and recorded in
     * the same per-application list.
     */
    private void bindFactoriesForMDBs(Ejb20Module ejbModule, DeployModule deployModule,String appName)
        throws StartException {
        String  server_FactoryLink = null;
        String  resJndiName = null;
        String  serverName = null;
        List factories = new ArrayList();
        try{
            List mdbList=ejbModule.getMDBeans();

            for(int i=0;i<mdbList.size();i++){
                String ejbName  = (String)mdbList.get(i);
                server_FactoryLink = ((DefaultDeployModule)deployModule).
                    getConnectionFactory(ejbModule.getModuleName(),ejbName);
                resJndiName = server_FactoryLink.substring(server_FactoryLink.indexOf("#")+1);
                serverName = server_FactoryLink.substring(0,server_FactoryLink.indexOf("#"));

                String destType = ejbModule.getMessageDestinationType(ejbName);
                String factoryType = "javax.jms.XATopicConnectionFactory";
                if(destType.equals("javax.jms.Queue"))
                    factoryType = "javax.jms.XAQueueConnectionFactory";
                bindJMSObject(serverName,server_FactoryLink,resJndiName,factoryType);
                factories.add(server_FactoryLink);
            }
        }catch(ResourceException re){
            throw new StartException("EJB00069",server_FactoryLink,re);
        }catch(StringIndexOutOfBoundsException sio){
            throw new StartException("EJB00070",server_FactoryLink,sio);
        }
        List l2 = (List)this.appNameVsJMSBindings.get(appName);
        if (l2 != null) {
            l2.addAll(factories);
        } else {
            l2 = factories;
            this.appNameVsJMSBindings.put(appName,l2);
        }
    }

    /**
     * Reaches the JMS adapter manager through the root server MBean proxy; if that lookup fails it
     * is only logged, jmsManager stays null and the resulting NullPointerException is turned into
     * a ResourceException. A Topic gets a second wildcard binding, so "jmsA#jms/Prices" also binds
     * "jmsA#jms/Prices.*" to "jms/Prices.*".
     */
    private void  bindJMSObject(String serverName,String bindName, String targetName, String type)throws ResourceException {
        MBeanServerAgent agent = serviceContext.getMBeanServerAgent();
        JMSServerAdapterManagerMBean jmsManager=null;
        try{
            J2EEServerMBean serverMBean = (J2EEServerMBean)agent.getProxy(serviceContext.getKernel().getRootMBeanObjectName());
            jmsManager = serverMBean.getResourceService().getJMSServerAdapterManagerMBean();
        }catch(Exception ex){
            pLogger.logMessage("EJB00020",ex);
        }
        try{
            jmsManager.addImplicitResource(serverName,bindName,targetName,type);
            if(type.equals("javax.jms.Topic")){
                jmsManager.addImplicitResource(serverName,bindName + "." + "*",targetName + "." + "*",type);
            }
        } catch(NullPointerException e) {
            throw new ResourceException("Couldnot get the JMSServerAdapterManagerMbean from the Resource Service ",e);
        } catch(ResourceException re) {
            throw re;
        }
    }

    /**
     * Uses a non-short-circuit &=, so the EJB 1.1 beans are unbound even when unbinding the 2.0
     * beans failed.
     */
    public boolean unbindApplication(String appName, Map ejb20exportedHomeObjectsTemp, Map localHomeObjectsTemp,
        Map ejb11exportedHomeObjectsTemp, Map remoteEJBObjectClassesTemp) {
        boolean success = unBindEjb20Beans(ejb20exportedHomeObjectsTemp, localHomeObjectsTemp);
        success &= unBindEjb11Beans(ejb11exportedHomeObjectsTemp, remoteEJBObjectClassesTemp);
        return success;
    }

    /**
     * Unbinds each bean in turn and keeps going after any failure, then removes all remote and
     * local JNDI names in one naming call. Local names come from localJNDINames, whose entries are
     * left in place here.
     */
    protected boolean unBindEjb20Beans(Map ejb20exportedHomeObjectsTemp, Map localHomeObjectsTemp) {
        List jndiNames = new ArrayList();
        boolean success = true;
        String ejbJNDIName = null;

        List localJndiNames = new ArrayList();
        Set keyJndiNames = ejb20exportedHomeObjectsTemp.keySet();
        Object[] jndiNamesArray = keyJndiNames.toArray();

        //make sure that all the beans are unbound.
        for(int i = 0;i < jndiNamesArray.length;i++) {
            ejbJNDIName = (String)jndiNamesArray[i];
            jndiNames.add(ejbJNDIName);
            try{
                if(!unBindEjb20Bean(ejbJNDIName, ejb20exportedHomeObjectsTemp, localHomeObjectsTemp)) {
                    pLogger.logMessage("EJB00021",ejbJNDIName);
                    success = false;
                }
            } catch(Throwable e){
                pLogger.logMessage("EJB00021",ejbJNDIName,e);
                success = false;
            }
            //unbind the local beans as well.
            String localJNDIName=(String)localJNDINames.get(ejbJNDIName);
            if(localJNDIName!=null && !localJNDIName.equals("")){
                localJndiNames.add(localJNDIName);
            }
        }

        jndiNames.addAll(localJndiNames);
        try {
            namingService.unbindJndiNames(jndiNames);
        } catch (NamingException ne) {
            pLogger.logMessage("EJB00022",ne);
            success = false;
        }
        return success;
    }

     /*
     If some exception occurs while removing some bean, instead of returning we log
     the exception. Whatever that remain will be removed
    */
    protected boolean unBindEjb20Bean(String ejbJNDIName, Map ejb20exportedHomeObjectsTemp, Map localHomeObjectsTemp) {
        boolean ret = true;
        Remote homeObj = (Remote)ejb20exportedHomeObjectsTemp.remove(ejbJNDIName);

        if(homeObj != null) {
            try {
                if(protocol.equals("iiop")){
                    try{
                        // Any IIOP unexport failure is rewrapped as NoSuchObjectException so the
                        // single catch below logs both protocol paths the same way.
                        PortableRemoteObject.unexportObject(homeObj);
                    }catch(Exception exp){
                        throw new NoSuchObjectException(exp.getMessage());
                    }
                }else{
                    // A false return is logged without changing ret.
                    boolean done = ProtonRemoteObject.unexportObject(homeObj,true);
                    if(!done){
                      pLogger.logMessage("EJB00023",ejbJNDIName);
                    }
                }
            } catch (NoSuchObjectException exp) {
                pLogger.logMessage("EJB00023",ejbJNDIName,exp);
            }
        }

        if(info.isCluster()) {
            try{
                lockService.removeTablesForBean(ejbJNDIName);
            } catch(RemoteException rex) {
               pLogger.logMessage("EJB00024",rex);
            }
        }

        HomeBase localHome = (HomeBase)localHomeObjectsTemp.remove(ejbJNDIName);
        if(localHome != null) {
            localHome.__melnotec_invalidateHandler();
            if(localHome instanceof com.melnotec.ejb.runtime.EntityHomeBase) {
               ((com.melnotec.ejb.runtime.EntityHomeBase)localHome).unregisterEJBObjects();
            }
        } else {
            ret = false;
        }
        ProxyContextHolderMap.removeJNDIName(ejbJNDIName);
        return ret;
    }

    /**
     * Same pattern as the EJB 2.0 variant: each bean is unbound, failures only clear the flag, and
     * all names go to the naming service in one call.
     */
    protected boolean unBindEjb11Beans(Map ejb11exportedHomeObjectsTemp, Map remoteEJBObjectClassesTemp) {
        boolean success = true;
        List jndiNames = new ArrayList();
        Object[] jndiNamesArray = ejb11exportedHomeObjectsTemp.keySet().toArray();

        for(int i = 0;i < jndiNamesArray.length;i++) {
            String ejbJNDIName = (String)jndiNamesArray[i];
            jndiNames.add(ejbJNDIName);
            if(!unBindEjb11Bean(ejbJNDIName, ejb11exportedHomeObjectsTemp, remoteEJBObjectClassesTemp)) {
                success = false;
            }
        }
        try {
            namingService.unbindJndiNames(jndiNames);
        } catch (NamingException ne) {
            success = false;
            pLogger.logMessage("EJB00025",ne);
        }
        return success;
    }

     /*
     If some exception occurs while removing some bean, instead of returning we log
     the exception. Whatever that remain will be removed
    */
    protected boolean unBindEjb11Bean(String ejbJNDIName, Map ejb11exportedHomeObjectsTemp, Map remoteEJBObjectClassesTemp) {
        boolean success = true;
        EJBHomeBase homeObj = (EJBHomeBase)ejb11exportedHomeObjectsTemp.remove(ejbJNDIName);
        if(homeObj != null) {
            try {
                if(protocol.equals("iiop")){
                    PortableRemoteObject.unexportObject(homeObj);
                }else{
                    boolean done = ProtonRemoteObject.unexportObject(homeObj,true);
                    if(!done){
                      pLogger.logMessage("EJB00026",ejbJNDIName);
                    }
                }
            } catch (NoSuchObjectException exp) {
                pLogger.logMessage("EJB00026",ejbJNDIName,exp);
                success  = false;
            }
            if(homeObj instanceof EntityHomeBase) {
                 ((EntityHomeBase)homeObj).unregisterEJBObjects();
            }
        }
        if(info.isCluster()) {
            try {
                lockService.removeTablesForBean(ejbJNDIName);
            } catch(RemoteException rex) {
                success  = false;
                pLogger.logMessage("EJB00027",rex);
            }
        }
        try {
            Class cls = (Class)remoteEJBObjectClassesTemp.get(ejbJNDIName);
            // A null parameter-type array selects the no-argument method, and invoking with a null
            // target calls it as a static method.
            Method method = cls.getMethod("invalidateHandler",null);
            method.invoke(null,null);
        } catch (Exception exp) {
            success = false;
            pLogger.logMessage("EJB00028",ejbJNDIName,exp);
        }
        poolManager.removeEJBProperty(ejbJNDIName);
        return success;
    }

    /**
     * Maps the JNDI name to its jar and ejb-name through the application's deploy module; a
     * version 1 module always answers false since only EJB 2.0 modules can hold MDBs.
     */
    private boolean isMDB(String appName, String ejbJNDIName) {
        DeployModule deployModule = EJBUtil.getDeployModule(appName);
        Map jndiNameVsJarName = ((DefaultDeployModule)deployModule).getBeanJndiNameJarNameMapping();
        String jarName = (String)jndiNameVsJarName.get(ejbJNDIName);
        String ejbName = ((DefaultDeployModule)deployModule).getJndiEjbNameMapping(ejbJNDIName);
        Ejb20Module ejbModule = EJBUtil.getEJBModule(appName, jarName);

        if(ejbModule.getEJBVersion() == 1) { //since only ejb2.0 can have MDB's
                return false;
        }
        if(ejbModule.isMDB(ejbName)) {
                return true;
        }
        return false;
    }

    /**
     * Loads the EJB message definitions from client.jar under the install directory's lib/server
     * folder and falls back to the messages source directory. If neither is found the stream stays
     * null, parsing fails and is logged at debug level, and the close in finally swallows its own
     * error.
     */
    private void initializeEJBMessaging(){

        String strClientJar = serviceContext.getInstallDir() +
            File.separator + "lib" + File.separator +
            "server" + File.separator + "client.jar";

        InputStream ejbMsgXml = null;
        try {
            ejbMsgXml = JAR.extractEntry("ejb-messages.xml", strClientJar);
        } catch (Exception ioe) {
            try {

                ejbMsgXml = new FileInputStream(new File(serviceContext.getMessagesSourceLocation()
                    + File.separator + "ejb-messages.xml"));
            } catch (FileNotFoundException fe) {
                pLogger.debug("initializeEJBMessaging:ejb-messages.xml could not be loaded, neither client.jar nor classes directory has that",fe);
            }
        }
        try{
            XmlDocument xDoc = XmlDocument.createXmlDocument(ejbMsgXml, false);
            MessageDetails.setup(xDoc);
        }catch (Exception se) {
            pLogger.debug("initializeEJBMessaging:ejb-messages.xml could not be loaded, neither client.jar nor classes directory has that",se);
        }finally{
            try{ejbMsgXml.close();}catch(Exception e){}	
        }
    }

	/**
	 * Checks the core and runtime EJBHomeBase types, remote interfaces and client interfaces in
	 * that order; an EJBObjectBase is resolved through the JNDI name of its runtime home. Any
	 * other type, including a home that is not a runtime EJBHomeBase, raises a RuntimeException; a
	 * null argument reaches the last branch, where obj.getClass() throws NullPointerException.
	 */
	public String getJNDIName(Object obj){
		String jndiName = null;
		if(obj instanceof EJBHomeBase){
			jndiName = ((EJBHomeBase)obj).getJNDIName();
		}else if(obj instanceof com.melnotec.ejb.runtime.EJBHomeBase){
			jndiName = ((com.melnotec.ejb.runtime.EJBHomeBase)obj).getJNDIName();
		}else if (obj instanceof RInterface){
			jndiName = ((RInterface)obj).__melnotec_getJNDIName();
		}else if(obj instanceof CIBase){
			jndiName =((AbstractCIBase)obj).__melnotec_getJNDIName();
		}else if(obj instanceof EJBObjectBase){
			Object obj1 = null;
			try {
				obj1 = ((EJBObjectBase)obj).getEJBHome();
			} catch (RemoteException e){
				throw new RuntimeException(ThrowableHandler.getMessage(e));
			}
			if(obj1 instanceof com.melnotec.ejb.runtime.EJBHomeBase){
				jndiName = ((com.melnotec.ejb.runtime.EJBHomeBase)obj1).getJNDIName();
			}else{
				throw new RuntimeException("Unknown Object type : " + obj.getClass().getName());
			}
		}else{
				throw new RuntimeException("Unknown Object type : " + obj.getClass().getName());
		}
		return jndiName;
	}
    /**
     * returns the name of the service
     */
    public String getName(){
        return this.serviceData.getServiceName();
    }

    /**
     * initialize the service.
     */
    public void initialize(ServiceData serviceData)
        throws ServiceInitializationException{
        // Only stores the data; setContext reads its properties later, so this must run first.
        this.serviceData = serviceData;
    }

    /**
     * sets the service context to the service
     */
    public void setContext(ServiceContext context){
        // Order matters: messages are loaded before anything logs, the properties object needs the
        // context, and initialize(Properties) needs both the context and serviceData. The static
        // smartCodeGen and the MDB thread limit are taken from the configuration last.
        this.serviceContext = context;
        initializeEJBMessaging();
        this.ejbContainerDataObject = new EJBServiceProperties(serviceData.getServiceProperties(), serviceContext);
        EJBUtil.setServiceContext(serviceContext);
        this.initialize(serviceData.getServiceProperties());
        smartCodeGen = this.ejbContainerDataObject.getSmartCodeGeneration();
        MDBHandler.setMaxMDBThreads(this.ejbContainerDataObject.getMaxMDBThreads());
    }

    /**
     * refresh the serviceProperties
     */
    public boolean refreshProperties(Properties serviceProperties){
        return false;
    }

    /**
     * start the service
     */
    public void start()throws ServiceStartException{

        // Node info is read first because it decides between clustered and standalone setup and is
        // used later by the unbind methods.
        info = serviceContext.getKernel().getNodeInfo();
        //order is important, timer service can be acessed anywhere by the name TimerService
        startTimerService();

        if(info.isCluster()){
            initializeClusteredContainer(ejbContainerDataObject);
        }else{
            initializeStandAloneContainer();
        }
        // Comes after the container setup because the clustered admin object takes the session
        // persistence manager created there.
        ejbAdmin = registerAdmin(info);


        DeployService deployService = (DeployService)this.serviceContext.getService("DeployService");
        // From here on the deploy service calls prepare, start, stop and remove on this container.
        deployService.registerDeployer(this,2);
        makeFOSDirectory();
        ejbContainerDataObject.logConfigAndSystemProperties();
        bindServerSessionPoolFactory();
    }

    /**
     * Creates the node's "fos" directory if it is absent; mkdir creates only the last level and
     * its result is not checked.
     */
    private void makeFOSDirectory() {
        String fosDir = serviceContext.getKernel().getNodeDir()+File.separator+"fos";
        File fosDirFile = new File(fosDir);
        if(!fosDirFile.exists()) {
            fosDirFile.mkdir();
        }
    }

    /**
     * stop the service
     */
    public void stop()throws ServiceStopException{
        // Any Throwable from shutdown is wrapped as ServiceStopException.
        try {
                shutdown();
        }catch(Throwable t) {
                throw new ServiceStopException("msg TOD) :",t);
        }

    }

    /**
     * destory the service
     */
    public boolean destroy(){
        return true;
    }

    /**
     * prepare the application for deployment.<br>
     *   This method generates the code for the EJB components of the application.
     *
     * @param appObj ApplicationObject
     * @throws J2eePrepareException
     */

    public void prepare(ApplicationObject appObj, Properties prepareProps, DeploymentProgressListener listener)
        throws J2eePrepareException {
        // Refreshes the database cache before generating code for the whole application.
        // PrepareException and ordinary exceptions are wrapped with a message naming the
        // application; other throwables, such as errors, are wrapped through a LinkedException.
        pLogger.logEvent("About to prepare EJB components for "+appObj.getApplicationName()+": smart code gen is "+smartCodeGen);
        try {
            DatabaseCache.getDatabaseCache().refresh();
                new CodeGenerationModule().generateCode(appObj,listener,prepareProps,serviceContext);
        } catch(PrepareException pe) {
                throw new J2eePrepareException("Failed to prepare the application ["+appObj.getApplicationName()+"]",pe);
        } catch(Exception e) {
                throw new J2eePrepareException("Failed to prepare the application ["+appObj.getApplicationName()+"]",e);
        } catch(Throwable t) {
                throw new J2eePrepareException(new LinkedException("EJB4055",appObj.getApplicationName(),t));
        }          
        pLogger.logEvent("Prepared EJB components for "+appObj.getApplicationName());
    }

    /**
     * Redeployment of the application.<br>
     *    With smart code generation enabled and code generated for both the old and the new
     * application, code is generated against the old application; otherwise the regular
     * prepare method is called.
     * @param appObj ApplicationObject
     * @throws J2eePrepareException
     */

    public void prepare(ApplicationObject appObj, ApplicationObject oldAppObj,
        Properties prepareProps, DeploymentProgressListener listener)
        throws J2eePrepareException {

        // Incremental generation against the old application is used only when smart generation is
        // on and both the old and the new application already have generated code; anything else
        // falls back to a full prepare.
        if(smartCodeGen && oldAppObj.isCodeGenerated() && appObj.isCodeGenerated()){
            pLogger.logEvent("About to prepare EJB components for "+appObj.getApplicationName()+": smart code gen is "+smartCodeGen);
            try {
                DatabaseCache.getDatabaseCache().refresh();
                new CodeGenerationModule().generateCode(appObj,oldAppObj,listener,prepareProps,serviceContext);
            } catch(PrepareException pe) {
                throw new J2eePrepareException("Failed to prepare the application ["+appObj.getApplicationName()+"]",pe);	
            } catch(Exception e) {
                throw new J2eePrepareException("Failed to prepare the application ["+appObj.getApplicationName()+"]",e);	
            } catch(Throwable t) {
                throw new J2eePrepareException(new LinkedException("EJB4055",appObj.getApplicationName(),t));
            }
            pLogger.logEvent("Prepared EJB components for "+appObj.getApplicationName());
        }else{
            prepare(appObj,prepareProps,listener);  
        }
    }

    /**
     * start the application.... Binds beans to Naming ,recreates timers and start the message
     * listeners.
     * @param appObj ApplicationObject
     * @param startProps Properties
     * @throws J2eeStartException
     */
    public void start(ApplicationObject appObj, Properties startProps, DeploymentProgressListener listener)
        throws J2eeStartException{

        // An application without EJB jars is ignored here.
        if(appObj.getEJBJARMetaInfo().length == 0){
            return;
        }
        String appName = appObj.getApplicationName();
        // without proxies the generated code is required
        if( !EJBUtil.enableProxies(appObj.getDeployModule()) && (!appObj.isCodeGenerated())){
            throw new J2eeStartException("Error while starting application ["+appName+"]. "
            +"\nProxies are disabled for the application and code has not been generated."
            +" \nPlease enable proxies or prepare/deploy the application without enabling proxies. ");
        }
        // Every binding of this start goes into these temporary maps first, so a failure can
        // unbind exactly what this call created without touching other applications' entries in
        // the shared maps.
        Map localMap = new HashMap();
        Map jarDescMap =  new HashMap();
        List ejbModules = new ArrayList();
        List ejb20List=new LinkedList();
        Map tempLocalHomeObjects = new HashMap();
        Map tempEjb20exportedHomeObjects = new HashMap();
        Map tempEjb11exportedHomeObjects = new HashMap();
        Map tempRemoteEJBObjectClasses = new HashMap();
        Map tempBeanDetailsMap= new HashMap();
        Map tempMdbDetails = new HashMap();
        ClassLoader beanClassLoader = appObj.getClassLoaderInfo().getEJBClassLoader();
        // Recorded before any binding, so the entry stays even when start fails; remove() then
        // sees it and runs stop for the application.
        this.earNameVsDeployMod.put(appName,appObj.getDeployModule());
        ORMapModule orMapModule = appObj.getORMapModule();
        try{
            EJBJARMetaInfo[] jarInfo = appObj.getEJBJARMetaInfo();

            for(int i=0;i<jarInfo.length;i++){
                pLogger.logEvent("Starting ejb jar module "+jarInfo[i].getName());
                EjbModule ejbModule=jarInfo[i].getEJBModule();
                ejbModule.setEnterpriseArchiveName(appName);
                String jarName = jarInfo[i].getName();
				
                // EJB 2.0 modules are collected for the CMR pass; only EJB 1.1 modules get session
                // timeouts from the deploy module at this point.
                if((((DefaultEjbModule) ejbModule).getEJBVersion()) == 2){
                    ejb20List.add(ejbModule);
                }else {
                    //from the deployment get timeout for the session bean
                    Map timeOutMap = ((DefaultDeployModule)appObj.getDeployModule()).getSessionTimeOuts(jarName);
                    ejbModule.setTimeOuts(timeOutMap);
                }
				
				Map map = ((DefaultDeployModule)appObj.getDeployModule()).getBeanPoolSize(jarName);
				ejbModule.setPoolSizes( map );
				// External JMS objects and, for EJB 2.0 descriptors, the MDB destinations and
				// factories are bound before the beans of the module.
				bindExternalJMSObjects(ejbModule,appObj.getDeployModule(),appName);
				if(ejbModule.getDTDId().equals(Ejb20Module.PUBLIC_DTD_ID)){
					bindDestinationsForMDBs((Ejb20Module)ejbModule,appObj.getDeployModule(),appName);
					bindFactoriesForMDBs((Ejb20Module)ejbModule,appObj.getDeployModule(),appName);
				}
               
				bindBeans(appName,tempBeanDetailsMap,tempEjb11exportedHomeObjects,tempRemoteEJBObjectClasses,tempMdbDetails,
					ejbModule, beanClassLoader, appObj.getDeployModule(),orMapModule,tempLocalHomeObjects, 
					tempEjb20exportedHomeObjects, listener);
				
				// The transaction and method-permission maps are reset only after the binder has
				// used them for this module.
				ejbModule.resetTransactionMap();
				ejbModule.resetMethodPermissionMap();
				// Keyed "application;jar", the same form getJarBeansMap and getBeanPoolStatus
				// rebuild later.
				localMap.put(appName+";"+ejbModule.getModuleName(),getBeanJNDIMapping(ejbModule,appObj.getDeployModule()));
                jarDescMap.put(jarInfo[i].getName(),((DefaultEjbModule)ejbModule).getDescription());
                ejbModules.add(ejbModule);
            }

            // Reference binding waits until every jar is bound so that links between jars resolve.
            bindEJBReferences(ejbModules, appObj.getDeployModule());

            bindResourceEnvReferences(ejbModules, appObj.getDeployModule());

            callCMRFieldBinder(ejb20List,appObj.getDeployModule(), beanClassLoader,tempLocalHomeObjects);

            // MDB connections start before the merge; a JMSException there surfaces as
            // RuntimeException, lands in the Exception handler below and rolls the application
            // back.
            startMDBs(tempMdbDetails);
				
            // The shared maps receive the new entries only after every step above has succeeded.
            ejb20exportedHomeObjects.putAll(tempEjb20exportedHomeObjects);
            ejb11exportedHomeObjects.putAll(tempEjb11exportedHomeObjects);
            remoteEJBObjectClasses.putAll(tempRemoteEJBObjectClasses);
            localHomeObjects.putAll(tempLocalHomeObjects);
            beanDetailsMap.putAll(tempBeanDetailsMap);
            mdbHelperMap.putAll(tempMdbDetails);

            tempBeanDetailsMap.clear();
            tempLocalHomeObjects.clear();
            tempRemoteEJBObjectClasses.clear();
            tempEjb11exportedHomeObjects.clear();
            tempEjb20exportedHomeObjects.clear();
            tempMdbDetails.clear();
        }catch(StartException sex){
            tempBeanDetailsMap.clear();
            unbindApplication(appName, tempEjb20exportedHomeObjects,
                  tempLocalHomeObjects, tempEjb11exportedHomeObjects, tempRemoteEJBObjectClasses);
            throw new J2eeStartException("Error while starting application ["+appName+"]",sex);	
        }catch(Exception e){
            tempBeanDetailsMap.clear();
            unbindApplication(appName,tempEjb20exportedHomeObjects, 
				tempLocalHomeObjects,tempEjb11exportedHomeObjects, tempRemoteEJBObjectClasses);
            throw new J2eeStartException("Error while starting application ["+appName+"]",e);	
        }catch(Throwable t){
            tempBeanDetailsMap.clear();
            unbindApplication(appName,tempEjb20exportedHomeObjects, 
				tempLocalHomeObjects,tempEjb11exportedHomeObjects, tempRemoteEJBObjectClasses);
            throw new J2eeStartException(new LinkedException("EJB00009",appName,t));
        }

        // Timers are restarted and the application is recorded in the jar and JNDI-name maps only
        // after a successful start.
        timerService.restartTimers(appName);
        earNameVsJndiNames.put(appName,((DefaultDeployModule)appObj.getDeployModule()).getJNDINames());
        earJarMap.put(appName,jarDescMap);
        jarBeansMap.putAll(localMap);
        ejbAdmin.refreshDebugMap(appName, appObj.getDeployModule(), ejb20List);
         
        // The listener is optional.
        if(listener != null) {
            listener.setModuleProgressPercentage(100);
			listener.addMessage("      Bean homes bound");
        }
		
		//Calling Application Start service for non-standard but container-specific J2EE deployment action
		new EJBApplicationStartedListener().applicationStarted(appObj);
    }

	/**
	 * Binds a ServerSessionPoolFactory in the naming service; a failure becomes a RuntimeException
	 * out of start().
	 */
	private void bindServerSessionPoolFactory(){
		try {
			namingService.bind("com.melnotec.jms.serversessionpoolfactory",new ServerSessionPoolFactory());
		} catch (NamingException e) {
			throw new RuntimeException("Failed to bind ServerSessionPoolFactory for JMS");
		}
	}

    /**
     * Starting each helper's JMS connection lets messages reach the MDB; the first failure is
     * logged and rethrown as RuntimeException, so later MDBs in the map are not started.
     */
    private void startMDBs(Map mdbdetails) {
        Iterator iter = mdbdetails.keySet().iterator();
        while(iter.hasNext()){
            String mdbKey = (String)iter.next();
            MDBHelper mdbHelper = MDBUtil.getMDBHelper(mdbKey);
            String ejbName = mdbHelper.getBeanName();
            try{
                pLogger.debug("trying to start JMS Connection");
                mdbHelper.getConnection().start();
                pLogger.debug("started JMS Connection");

            }catch(JMSException e){
                pLogger.logMessage("EJB00045",ejbName,e);
                throw new RuntimeException("Could not start the JMS connection : " + e.getLocalizedMessage());
            }
            pLogger.debug("started MDB [{0}]",ejbName);
        }
    }

    /**
     * stop the application: stops its MDBs and unbinds its beans and JMS bindings.
     * @param appObj ApplicationObject
     */
    public boolean stop(ApplicationObject appObj, DeploymentProgressListener listener){
	
		// Stops the application in order: resets its transaction statistics, stops MDBs and their
		// JMS bindings, drops stateful handlers, unbinds every bean, then clears its naming
		// entries and timers. Failures mark the result false but the remaining beans are still
		// processed.
		String appName = appObj.getApplicationName();
		TransactionUtil.resetUTStats(appName);
		pLogger.logEvent("Stopping EJB components for "+appName);
		// MDBs are stopped first so no new messages reach beans that are about to be unbound.
		stopMDBs(appName);

		boolean ret = true;
		List localJndiName = new ArrayList();
		List jndiNames = (List)earNameVsJndiNames.get(appName);
		// An application never started has no list; an empty one lets the rest of the method run
		// without bindings.
		if(jndiNames == null) {
			jndiNames = new ArrayList();
		}
		Iterator itr = jndiNames.iterator();
		while(itr.hasNext()){
			String jndiname = (String)itr.next();
			StatefulHandlers.removeStatefulHandler(jndiname);
		}

		// Starts at 1 and keeps the last version read from a BeanDetails, so a name without
		// details is routed by the version of an earlier name in the list.
		int ejbVersion = 1;
		try{
			Iterator itr1 = jndiNames.iterator();
			while(itr1.hasNext()){
				String ejbJNDIName = (String)itr1.next();
				BeanDetails beanDetails = (BeanDetails)beanDetailsMap.get(ejbJNDIName);
				if(beanDetails != null) {
					this.earJarMap.remove(beanDetails.getApplicationName());
					this.jarBeansMap.remove(beanDetails.getApplicationName() + ";" + beanDetails.getJarName());
					ejbVersion = beanDetails.getEJBVersion();
					beanDetailsMap.remove(ejbJNDIName);
				}else{
					ret = false;
				}

				// Non-MDB EJB 1.1 beans use the 1.1 unbind; MDBs and EJB 2.0 beans use the 2.0
				// unbind, which also yields the local JNDI name collected below.
				if(!isMDB(appName, ejbJNDIName) && ejbVersion == 1){
					if(!unBindEjb11Bean(ejbJNDIName, ejb11exportedHomeObjects, remoteEJBObjectClasses)){
						ret = false;
					}
				}else{
					if(!unBindEjb20Bean(ejbJNDIName, ejb20exportedHomeObjects, localHomeObjects)){
						ret = false;
					}
					String key = (String)localJNDINames.get(ejbJNDIName);
					if(key != null && !key.equals("")){
						localJndiName.add(key);
					}
				}
				localJNDINames.remove(ejbJNDIName);
			}

			// One naming call then removes the remote names, the local names and the external JMS
			// resource links of the application.
			jndiNames.addAll(localJndiName);
			Set jmsResJndiSet = (Set)appNameVsJmsResJndi.get(appName);
			if(jmsResJndiSet != null){
				jndiNames.addAll(jmsResJndiSet);
			}
			namingService.unbindJndiNames(jndiNames);
			
			// Timers are removed only when everything before this point completed without an
			// exception.
			timerService.removeApplicationTimers(appName);
		} catch (NamingException ne) {
			pLogger.logMessage("EJB00013",appName,ne);
			ret = false;
		}catch(Exception exp){
			pLogger.logMessage("EJB00013",appName,exp);
			ret = false;
		}finally {
			// Runs in every case, so the application counts as stopped even after a partial
			// failure; on a cluster the naming service's local cache is cleared as well.
			removeFromLocalMaps(appName);
			if(info.isCluster()) {
                 namingService.clearLocalCache();
			}
		}
		return ret;
    }

    /**
     * Restarting a module is not supported; always throws UnsupportedOperationException.
     * @param appObj ApplicationObject
     * @param moduleName String Module name
     * @param props Restart properties
     * @throws J2eeStartException
     */
    public void restartModule(ApplicationObject appObj, String moduleName, Properties props)
        throws J2eeStartException{
        throw new UnsupportedOperationException("Restart method is not supported in ejb");
    }

    /**
     * remove the application
     * @param appObj ApplicationObject
     * @return boolean
     */
    public boolean remove(ApplicationObject appObj, DeploymentProgressListener listener){
        // The admin entry is always removed; stop runs only for applications that reached start,
        // as shown by the deploy-module map.
        ejbAdmin.removeApplication(appObj.getApplicationName());
        if(this.earNameVsDeployMod.containsKey(appObj.getApplicationName())){
            return stop(appObj, listener);
        }
        return true;
    }

    public Validator getValidator() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("EJBContainer does not support validation");
    }

     /**
      * Appends the current lock-thread matrix to the full status report.
      */
     private void printDeadlockMatrix(PrintWriter pw) {
        pw.println("[Lock Thread Matrix]");
        pw.println(DeadlockDetectionMatrix.getDeadlockDetectionMatrix().getCurrentStatus());
        pw.println();
    }

}
