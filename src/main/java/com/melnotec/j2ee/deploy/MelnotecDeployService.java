/*
 * Manages the life cycle of J2EE applications on a node. An archive URL or byte array goes to the
 * first registered DeployHandler that accepts it, which builds an ApplicationObject; the Deployer
 * registered for that object's application type then prepares, starts, stops and removes it.
 * Results are kept in in-memory maps keyed by application name. Each prepared object is serialized
 * into a versioned working directory under the node's archives directory and read back when
 * services come up, on restart or on distribution. Members of an application group share one class
 * loader, which is rebuilt and applied to every started member when needed. A thread-local flag
 * marks calls made inside a full deploy, and it changes how redeploy checks, state updates and
 * version recording behave. Most methods depend on setContext, configure and start having run,
 * since those set the context, the configuration, the archive directory and the admin MBean used
 * throughout.
 */
package com.melnotec.j2ee.deploy;

import com.melnotec.j2ee.deploy.admin.AdminException;
import com.melnotec.j2ee.deploy.cluster.DirArchive;
import com.melnotec.j2ee.deploy.config.ApplicationConfiguration;
import com.melnotec.j2ee.deploy.config.ApplicationHookConfigData;
import com.melnotec.j2ee.deploy.handler.EARDeployHandler;
import com.melnotec.j2ee.deploy.handler.EJBJARDeployHandler;
import com.melnotec.j2ee.deploy.handler.ExplodedEARDeployHandler;
import com.melnotec.j2ee.deploy.handler.ExplodedWARDeployHandler;
import com.melnotec.j2ee.deploy.handler.HandlerUtil;
import com.melnotec.j2ee.deploy.handler.RARDeployHandler;
import com.melnotec.j2ee.deploy.handler.UnmappedEARDeployHandler;
import com.melnotec.j2ee.deploy.handler.UnmappedEJBJARDeployHandler;
import com.melnotec.j2ee.deploy.handler.UnmappedRARDeployHandler;
import com.melnotec.j2ee.deploy.handler.UnmappedWARDeployHandler;
import com.melnotec.j2ee.deploy.handler.WARDeployHandler;
import com.melnotec.j2ee.deploy.handler.util.ApacheConfigMigrator;
import com.melnotec.j2ee.deploy.handler.util.TomcatConfigMigrator;
import com.melnotec.j2ee.deploy.handler.util.UnsupportedConfigException;
import com.melnotec.j2ee.deploy.validator.earvalidator.EARValidator;
import com.melnotec.j2ee.deploy.validator.runtime.RunTimeValidator;
import com.melnotec.services.admin.spi.MBeanServerAgent;
import com.melnotec.services.framework.Configuration;
import com.melnotec.services.framework.ServiceContext;
import com.melnotec.services.framework.ServiceData;
import com.melnotec.services.framework.ServiceEventListener;
import com.melnotec.services.framework.config.xml.XMLConfiguration;
import com.melnotec.services.framework.exception.ConfigException;
import com.melnotec.services.framework.exception.ServiceInitializationException;
import com.melnotec.services.framework.exception.ServiceStartException;
import com.melnotec.services.framework.exception.ServiceStopException;
import com.melnotec.services.framework.exception.ServiceUnavailableException;
import com.melnotec.services.j2ee.J2eeDeploymentException;
import com.melnotec.services.j2ee.J2eePrepareException;
import com.melnotec.services.j2ee.J2eeStartException;
import com.melnotec.services.j2ee.spi.ApplicationObject;
import com.melnotec.services.j2ee.spi.DeployContext;
import com.melnotec.services.j2ee.spi.DeployHandler;
import com.melnotec.services.j2ee.spi.DeployService;
import com.melnotec.services.j2ee.spi.DeployedAppInfo;
import com.melnotec.services.j2ee.spi.Deployer;
import com.melnotec.services.j2ee.spi.FileChangeNotifier;
import com.melnotec.services.j2ee.spi.WARMetaInfo;
import com.melnotec.services.naming.spi.NamingService;
import com.melnotec.services.resource.spi.ResourceService;
import com.melnotec.services.web.spi.WebService;
import com.melnotec.util.constants.ApplicationNames;
import com.melnotec.util.io.ClassFileServer;
import com.melnotec.util.io.FileUtility;
import com.melnotec.util.io.JAR;
import com.melnotec.util.io.TempOutputStream;
import com.melnotec.util.j2ee.DeploymentProgressListener;
import com.melnotec.util.j2ee.J2eeClassFileServer;
import com.melnotec.util.j2ee.xml.DefaultDeployModule;
import com.melnotec.util.loader.ProtonURLClassLoader;
import com.melnotec.util.messages.PLogger;
import com.melnotec.util.rmi.DynamicRMIClassLoader;
import com.melnotec.util.timing.TimerCalculator;
import com.melnotec.util.timing.TimingLocationRepository;
import com.melnotec.util.validator.AbstractResponse;
import com.melnotec.util.validator.EntryObject;
import com.melnotec.util.validator.ValidationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.NamingException;

/**
 * This class is the implementation of <code>DeployService</code>. It
 * handles application deployments and acts as a registry of deployers for j2ee
 * applications.
 * 
 */
public class MelnotecDeployService implements DeployService,
		ServiceEventListener {

	private static PLogger logger = PLogger.getLogger(MelnotecDeployService.class.getName());
	
	/**
	 * Suffix between the application name and the version number in version directory names; for
	 * application shop at version 2, getApplicationWorkingDir yields <archives>/shop/shop_V2.
	 */
	public static final String VERSION = "_V";

	/**
	 * Name of the file inside a version directory that holds the serialized ApplicationObject;
	 * prepareApplication writes it, and initApplication and readApplicationObject read it back.
	 */
	public static final String APPLICATION_OBJECT_SER = "application.ser";

	/**
	 * Version used for a first deployment by getAppDir, and the fallback in getLastStartedVersion
	 * when no readable version file exists.
	 */
	public static final int DEFAULT_VERSION = 1;
	
	/**
	 * File in each application's directory under archives, holding the last accessed version under
	 * VERSION_PROPERTY; persistLastAccessedVersion writes it and getLastStartedVersion reads it.
	 */
	public static final String VERSION_FILE = "version.props";
	
	public static final String VERSION_PROPERTY = "com.melnotec.lastaccessedversion";
	
	public static final String AUTO_DEPLOY_DIR = "AutoDeploy";
	
	/**
	 * Directory name used by getDeployedAppDirs to build a web content path under archiveDir when
	 * the web container cannot give the virtual host's public doc root.
	 */
	public static final String PUBLIC_DOCROOT = "public_html";
	
	public static final String WEB_REPOSITORY = "webrepository";
	
	private ServiceData serviceData;
    
    private ServiceContext serviceContext;
   
    private AdminDeployService adminDeployService;
        
    private ObjectName rootObjName;
    
    /**
     * Base archives directory, set only by createDeployDir during start to <node dir>/archives;
     * every application and version path is built from it, so it is null until start has run.
     */
    private String archiveDir;
    
    /**
     * True when the kernel properties contain the cleanupapps key; initApplication then deletes
     * the files of an application that fails to load instead of only logging the failure.
     */
    private boolean cleanUpApps = false;
   
    private AutoDeployer autoDeployer;

    private FileChangeNotifier fileChangeNotifier;
    
    private StartupHookDelegate startupHookDelegate;
    
    private ApplicationHookDelegate applicationHookDelegate;
    
    /**
     * Deployers keyed by Integer application type. Prepare, start, stop, remove and restartModule
     * all look up the deployer by appObject.getApplicationType(), and start registers only the EAR
     * deployer, under type 1.
     */
    private Map deployerMap = new HashMap();
    
    /**
     * Deploy handlers in registration order; getHandler returns the first one whose accept returns
     * true, so the order of registerDeployHandler calls in start decides which handler wins when
     * several accept the same URL.
     */
    private List deployHandlers = new ArrayList();
    
    /**
     * Registered ApplicationObjects keyed by application name; an entry is added when an
     * application is prepared or read back from disk, and dropped by removeApplication or
     * unregisterDefaultContextApplication.
     */
    private Map appObjects =  Collections.synchronizedMap(new HashMap());
    
    /**
     * DeployedAppInfo per application name, holding type and state; state 1 is what isStartedApp
     * counts as started, and state 3 is what stopApplication sets and hasStoppedBefore checks.
     */
    private Map deployedApps = new HashMap();
    
    /**
     * ApplicationGroup objects built from configuration in configure, added by
     * deployApplicationGroup, or created as the single implicit group in getGrpForApp.
     */
    private Set applicationGrps = new HashSet(); 
    
    private ApplicationConfiguration applicationConfig;
        
    private ApplicationHookConfigData applicationHookConfig;
        
    /**
     * Holds Boolean.TRUE while the current thread is inside a deployApplication call, and is
     * cleared in that call's finally block; read through isPartOfDeploy() and directly in
     * validateStart.
     */
    private ThreadLocal isPartOfDeploy = new ThreadLocal();
    
    /**
     * Set by startClassFileServer and left unset when obtaining the port or constructing the
     * server throws; startApplication, stopApplication and getDeployContext check it for null
     * before use.
     */
    ClassFileServer classFileServer;
    
	/**
	 * Returns name of this service
	 *
	 * @see com.melnotec.services.framework.Service#getName()
	 */
	public String getName() {
		return serviceData.getServiceName();
	}

	/**
	 *  
	 * @see com.melnotec.services.framework.Service#initialize(com.melnotec.services.framework.ServiceData)
	 */
	public void initialize(ServiceData serviceData) throws ServiceInitializationException {		
		this.serviceData=serviceData;	
	}
	
	/**
	 *  
	 * @see com.melnotec.services.framework.Service#setContext(com.melnotec.services.framework.ServiceContext)
	 */
	public void setContext(ServiceContext serviceContext)  {			
		this.serviceContext=serviceContext;
		//DeployService should get events for all services 
		this.serviceContext.registerServiceEventListener("AllServices",this);
		// The WebContainer registration lets serviceEvent load the applications named by
		// ApplicationNames as soon as that service reports event 1, separately from the
		// AllServices event that loads the rest.
		this.serviceContext.registerServiceEventListener("WebContainer",this);
	}

	
	/**
	 * refresh properties
	 *
	 * @see com.melnotec.services.framework.Service#refreshProperties(java.util.Properties)
	 */
	public boolean refreshProperties(Properties props) {
		// Always reports that nothing was applied; configuration changes arrive through configure
		// and the admin setters at the end of this class.
		return false;
	}

	/**
	 * Method to handle destruction of this service
	 *
	 * @see com.melnotec.services.framework.Service#destroy()
	 */
	public boolean destroy() {
		// Nothing is released here; stop shuts down the file change notifier thread and the class
		// file server.
		return true;
	}



	/**
	 * Object name which can act as the root mbean in the service mbean.
	 *
	 * @see com.melnotec.services.framework.MBeanSupport#getServiceRootObjectName()
	 */
	public ObjectName getServiceRootObjectName() {
		return rootObjName;
	}

    
    /**
	 * configure the service.
	 * parses the configuration XML and extracts the basic configuration information
	 * 
	 */
	public void configure(Configuration config) throws ConfigException{
		// Rejects any configuration whose type is not the XML one, since both configuration
		// readers built below cast it to XMLConfiguration.
		if(config.getType() != "xmlBased"){
			logger.debug(" cannot support non XML based config");
		    throw new ConfigException("J2EE9999V",
				"Only XML based configuration supported ");
		} 
        // serviceContext must already be set by setContext, because the kernel's config manager
        // comes from it.
        applicationConfig = new ApplicationConfiguration(serviceContext.getKernel().getConfigManager(), getName(), (XMLConfiguration)config);
        applicationHookConfig = new ApplicationHookConfigData(serviceContext.getKernel().getConfigManager(), getName(), (XMLConfiguration)config);
        logger.debug(" initialised ApplicationConfig Data ");     
        // Each element of the configured group set is itself a set of application names and
        // becomes one ApplicationGroup; a null result leaves applicationGrps empty.
        Set groups = applicationConfig.getApplicationGroups();
		logger.debug(" Application Groups from Configuration  {0}", groups);
		if(groups != null) {	
			for (Iterator it = groups.iterator(); it.hasNext();) 
				applicationGrps.add(new ApplicationGroup((Set)it.next()));
		}
	}
	
    private void setCompilerProperties() throws ConfigException{

        // In-process compilation is set first, so it is the mode whenever out-of-process
        // compilation is not configured.
        System.setProperty("com.melnotec.util.compiler.mode", "inprocess");
               
        if(applicationConfig.useOutProcessCompile()){
             
            String errorMessage = Util.applyCompilerProperties(applicationConfig);

            // A null error message means the out-of-process compiler properties were applied;
            // otherwise the failure and its reason are logged and start continues without
            // throwing.
            if(errorMessage == null)
               logger.logMessage("DEPLOY00186"); 
            else {
               logger.logMessage("DEPLOY0184");
               logger.logMessage("DEPLOY0185",errorMessage);
			}
        }
    
    }
	
	/**
	 * starts the deploy service
	 * 1) create required archive directories
	 * 2) registers deploy handlers and deployers
	 * 3) registers the admin MBean
	 */
	public void start() throws ServiceStartException{
        
		try{
            // The helpers are created before directories and registration because later steps hand
            // them on: the auto deployer receives the admin MBean, and getDeployContext passes the
            // file change notifier to deployers.
            Util.initializeMessages(serviceContext.getKernel().getLibDir());
            autoDeployer = new AutoDeployer(serviceContext, applicationConfig.getAutoDeployProperties());
            fileChangeNotifier = new FileChangeNotifier(serviceContext);
            startupHookDelegate = new StartupHookDelegate(serviceContext, applicationConfig);
            applicationHookDelegate = new ApplicationHookDelegate(applicationHookConfig, this);
            setCompilerProperties();
            // createDeployDir must run before anything that builds paths from archiveDir, since it
            // is the only place that field is set.
            createDeployDir();
            startClassFileServer();
            displayStartupProperties();
            // getHandler tries handlers in this order, so the packaged WAR handler sees an archive
            // before the exploded and unmapped variants, and the exploded EAR handler is consulted
            // last.
            registerDeployHandler(new WARDeployHandler(serviceContext));
            registerDeployHandler(new ExplodedWARDeployHandler(serviceContext));
            registerDeployHandler(new UnmappedWARDeployHandler(serviceContext));  
            registerDeployHandler(new UnmappedEJBJARDeployHandler(serviceContext));  
            registerDeployHandler(new UnmappedRARDeployHandler(serviceContext));  
            registerDeployHandler(new UnmappedEARDeployHandler(serviceContext));  
            registerDeployHandler(new EJBJARDeployHandler(serviceContext));  
            registerDeployHandler(new EARDeployHandler(serviceContext));
            registerDeployHandler(new RARDeployHandler(serviceContext));
            registerDeployHandler(new ExplodedEARDeployHandler(serviceContext)); 
            // Only application type 1 gets a deployer; an object of any other type finds none,
            // which fails prepare everywhere and fails start outside a cluster.
            registerDeployer(new EARDeployer(deployerMap, serviceContext),1);
            // The admin MBean must exist before the next two lines, which pass it to the auto
            // deployer and give it the kernel.
            registerDeployAdmin();
            
            autoDeployer.setDeployServiceMBean(adminDeployService);
            adminDeployService.setKernel(serviceContext.getKernel());
            // Only the presence of the cleanupapps key matters, not its value.
            cleanUpApps = serviceContext.getKernel().getKernelProperties().containsKey("cleanupapps");   
            TempOutputStream.setTempDir(serviceContext.getTempDir());
	    }catch(Throwable th){
            // Any failure during start, including unchecked errors, is wrapped in one
            // ServiceStartException carrying the DEPLOY0401 message key.
            throw new ServiceStartException("DEPLOY0401", th, 30);
	    }
        
    }

	/**
	 * Logs which class loading mode is active and whether application groups are configured, then
	 * the versioning and EJB proxy switches; it changes no state.
	 */
	private void displayStartupProperties(){
		if(applicationConfig.isMultiAppClassLoaderEnabled()){
			logger.logMessage("DEPLOY0003");
			if(applicationConfig.getApplicationGroups().size() == 0){
				logger.logMessage("DEPLOY0004");
			} else { 						
				logger.logMessage("DEPLOY0005", applicationConfig.getApplicationGroups());
 		    }
		} else {
			logger.logMessage("DEPLOY0002");
		}	
		if(applicationConfig.enableVersions()) {
			logger.logMessage("DEPLOY9999V", "\tApplication versioning enabled");
		}	
		if(applicationConfig.enableProxiesForEJB()){
			logger.logMessage("DEPLOY9999V","\tProxies for EJB enabled");
		}
	}

	/**
	 * stops the service
	 *
	 * @see com.melnotec.services.framework.Service#stop()
	 */
	public void stop() throws ServiceStopException {
		// Only the notifier thread and the class file server are stopped here; running
		// applications are stopped through serviceEvent when the AllServices event 3 arrives on a
		// node outside a cluster.
		fileChangeNotifier.stopThread();
		classFileServer.stop();
	}
	
	private void stopAllApps() {
		// Startup hooks get their pre-shutdown call before the admin service stops the
		// applications.
		startupHookDelegate.delegatePreAppsShutdown();
		adminDeployService.stopApps();		
	}

	private void startClassFileServer(){
		try {			
		 // Failures here are logged as FAILED and swallowed, so the service still starts and the
		 // null checks elsewhere skip the class file server.
		 int classFileServerPort = serviceContext.getKernel().getNodeInfo()
         		.getClassFileServerPort();
		 classFileServer = new J2eeClassFileServer();
		 classFileServer.start(classFileServerPort);
		 logger.logStatusMessage("J2EE0232", String
			.valueOf(classFileServer.getFileServerPort()), "OK");
		} catch (Exception e){
			logger.logStatusMessage("J2EE9999V", "\tClassFileServer ", "FAILED", e);
		}
	}
	
	/**
	 * Returns the base archive dir
	 */
	public String getArchiveDir(){
		return archiveDir;
	}

    /**
     * Registers a deploy handler.
     */
    public void registerDeployHandler(DeployHandler handler){
    	// Appends to the end of the list; a handler added later is consulted only when every
    	// earlier one declines.
    	deployHandlers.add(handler);
    }

    /**
     * register deployer 
     */
    public void registerDeployer(Deployer deployer, int type){
    	// A second deployer registered for the same type replaces the first.
    	deployerMap.put(new Integer(type), deployer);
    }

    /**
     * Returns all application objects currently available
     */
    public ApplicationObject[] getAllApplicationObjects(){
    	// Returns a new array built from the map's current values; later registrations do not
    	// appear in it.
    	return (ApplicationObject[])appObjects.values().toArray(new ApplicationObject[0]);
    }

    /**
     * Returns the reference of the application object currently available
     * for that application name
     */
    public ApplicationObject getApplicationObject(String appName){
    	return (ApplicationObject)appObjects.get(appName);
    }
    
    public DeployedAppInfo[] getAllApplications(){
    	return (DeployedAppInfo[])deployedApps.values().toArray(new DeployedAppInfo[0]);
    }
    
    public DeployedAppInfo getApplication(String appName){
    	return (DeployedAppInfo)deployedApps.get(appName);
    }
   
    /**
     * Filters by DeployedAppInfo type and returns an empty array, never null, when nothing
     * matches; getParentClassLoaderForApp calls it with 4.
     */
    public DeployedAppInfo[] getAllApplications(int type){
    	ArrayList l = new ArrayList();
    	Iterator ites = deployedApps.values().iterator();
    	while(ites.hasNext()){
    		DeployedAppInfo applicationInfo = (DeployedAppInfo)ites.next();
    		if(applicationInfo.getType() == type)
    			l.add(applicationInfo);
    	}
    	return (DeployedAppInfo[])l.toArray(new DeployedAppInfo[0]);
    
    }

    
    /**
     * Returns the working directory of the given version of the application
     */
    public String getApplicationWorkingDir(String appName, int version) {    	
    	// For archiveDir /node/archives, appName shop and version 3 this returns
    	// /node/archives/shop/shop_V3, the same layout getAppDir creates.
    	return  archiveDir + File.separator + appName + File.separator    		
    		+ appName + VERSION + version;
    }
    
    /**
     * 
     * This method prepares the application with the url of the archive passed to it.
     * Internally, this method will call the appropriate deploy handler 
     * get the <code>ApplicationObject</code> and call the 
     * <code>prepare</code> method of the relevant deployer with it.
     * 
     */
    public void prepareApplication(URL archiveFile, 
    		                       Properties props, DeploymentProgressListener listener) 
    							  throws J2eePrepareException{
    	logger.logEvent("Preparing application " + archiveFile + " with properties " + props);
        ApplicationObject appObject = null;			
		String applicationName = null;
		try {
			// The name comes from the canonical path of the URL's file part, so relative segments
			// are resolved before the last path element is taken as the name.
			File f = new File(archiveFile.getPath()); 
		 	applicationName =  getApplicationName(f.getCanonicalPath(), props);
		}catch(Exception e){
			logger.logMessage("DEPLOY0301", 
			  		  archiveFile, e);
			throw new J2eePrepareException("Failed to get application name from URL : " + archiveFile.toString(), e);
		}
				
        // Times the handler work until the application object exists; the timer is stopped only on
        // the success path.
        TimerCalculator appObjectCreationTimeCalculator = TimerCalculator.getCalculatorForDeployment(true, applicationName, TimingLocationRepository.appObjectCreationTime);
		Object appObjCreationToken = appObjectCreationTimeCalculator.start();

    	DeployHandler handler = getHandler(archiveFile);
		// A missing handler fails before any directory is created or any property is applied.
		if (handler == null){
			logger.logMessage("DEPLOY9999", 
							"No Deploy Handler currently registered for application :" + applicationName );
			throw new J2eePrepareException("No Deploy Handler currently registered "+
										"for application :" + applicationName );
		}else{
			logger.logEvent("Request for deployment accepted by " +
							handler.getClass().getName());
		}
		
	
		//validate the archive
		handler.validate();
    	
		// An object already registered under the same name makes this a redeploy: the deploy
		// properties are applied with that flag, getAppDir allocates the next version directory,
		// and the handler receives the old object to build on.
		ApplicationObject existingAppObject = (ApplicationObject) appObjects.get(applicationName);
		Util.applyDeployProperties(props, applicationConfig, existingAppObject != null);
	
		String appDir = null;
        String previousExplodedWarValue = null;
     	try{

			appDir = getAppDir(applicationName, existingAppObject, props);
			// getAppDir returns null only when it could not create the application or version
			// directory.
			if(appDir == null){
				throw new J2eePrepareException("Failed to create application deploy directories for " + 
												applicationName);
            }

			logger.logEvent("Application deploy directory is " + appDir);
 
            // The explodedWar system property is forced to false while the handler builds the
            // object and the deployer prepares it; the finally block restores the previous value.
            previousExplodedWarValue = setExplodedWarProperties();
     
			if(existingAppObject == null){
			  appObject = handler.getApplicationObject(appDir, archiveDir, 
						 props, listener);
			}else{
			   logger.logMessage("DEPLOY0006", "Redeploying", existingAppObject);
			   appObject = handler.getApplicationObject(appDir, archiveDir, existingAppObject, 
					 					   props, listener);
			}
            
			// checkRedeploy runs next with the forced flag from the properties, before the
			// deployer-level prepare below, which repeats the check unforced.
			appObjectCreationTimeCalculator.stop(appObjCreationToken);
			//check whether the application status is redeployable
            checkRedeploy(applicationName, Util.isForced(props));
			prepareApplication(appObject, props, listener);            
			// Generated code is removed after a successful prepare unless the properties or
			// configuration ask to keep it.
			if(!Util.retainGeneratedFiles(props, applicationConfig)){
				Util.cleanupGenCode(appObject);
			}
      
	 	} catch(J2eePrepareException j2e){
	 		logger.logMessage("DEPLOY0301", 
	 				   applicationName, j2e.getException());
	 		// Unless configured to keep files, a failure before the new object exists is cleaned
	 		// up by name and previous object, and a later failure through the new object; the
	 		// original exception is then rethrown.
	 		if(applicationConfig.retainFilesOnFailedDeployment() == false) {
				if(appObject == null)
					Util.cleanUpFailedDeployment(applicationName,
	 		            archiveDir, existingAppObject, props);
				else
					Util.cleanUpFailedDeployment(appObject, archiveDir);
			}					
			throw j2e;
	 	} catch(Exception ex){
	 		logger.logMessage("DEPLOY0301", 
	 		   		  applicationName, ex);
			if(applicationConfig.retainFilesOnFailedDeployment() == false) {
				if(appObject == null)
					Util.cleanUpFailedDeployment(applicationName, 
						   archiveDir, existingAppObject, props);
				else 
					Util.cleanUpFailedDeployment(appObject, archiveDir);	
			}					
			// Every other exception is wrapped, so callers only see J2eePrepareException.
			throw new J2eePrepareException("Unexpected Error while preparing application ", ex);
	 	} finally {
            resetExplodedWarProperties(previousExplodedWarValue);
        }
    } 
    
    private String setExplodedWarProperties() {
        // Returns the value found before forcing false, which may be null.
        String previousValue = System.getProperty("com.melnotec.web.explodedWar");
        System.setProperty("com.melnotec.web.explodedWar", "false");
        return previousValue;
    }

    private void resetExplodedWarProperties(String previousValue) {
        // A null previous value means the property was unset before; it is then left at false.
        if(previousValue != null) {
           System.setProperty("com.melnotec.web.explodedWar", previousValue);
        }
    }
	
	private void validateArchive(ApplicationObject appObject, Properties props) 
				throws J2eePrepareException{
		
			// Runs only when archive validation is enabled by the properties or configuration;
			// otherwise a notice is logged and preparation goes on.
			if(Util.enableArchiveValidationOnDeploy(props, applicationConfig)) {
                
				//exclude the scanning for Startup application
				if(appObject != null && 
	                 !ApplicationNames.getAppNames().contains(appObject.getApplicationName())) {
	      
	              //validate only, if there is classLoader set to the application object
	              if(appObject.getClassLoaderInfo() != null &&
	                 appObject.getClassLoaderInfo().getClassLoader() != null &&
	                 appObject.getDeployedAppType() != 7) {
	       
	              try {
	                  AbstractResponse response = null;
	                  
					  System.out.print("\n");
					  logger.logMessage("DEPLOY1002","archive",
										"-validatearchive");
					  System.out.print("\n");
	         
					  // A fresh property set is used instead of the caller's, turning on standard,
					  // custom and custom runtime checks at validation level 1.
					  Properties props1 = new Properties();
                   
                      props1.setProperty("com.melnotec.validation.archive.standard", "true");
					  props1.setProperty("com.melnotec.validation.archive.custom", "true");
					  props1.setProperty("com.melnotec.validation.archive.custom.runtime", "true");
					  props1.setProperty("com.melnotec.earvalidator.validationlevel", "1"); 
					  response = new EARValidator(appObject).validate(props1);
					
					  Iterator iterator = response.getResponseList().listIterator();
					  StringBuffer errs = new StringBuffer("\n");
					  StringBuffer warns = new StringBuffer();
					  boolean failed=false;
					
					  // Severity 1 entries mark failure and are collected one per line as
					  // module:component:message; severity 2 entries become warnings; any other
					  // severity is ignored.
					  while (iterator.hasNext()) {
						
												  EntryObject eobj=(EntryObject)iterator.next();
												  
												  if (eobj.getSeverity()==1) {	
												  	failed=true;	
													errs.append(eobj.getModuleName()).append(":").
													    		append(eobj.getComponentName()).append(":").
													    		append(eobj.getMessage()).append("\n");
													
												  } 
												 else if (eobj.getSeverity()==2) {
														warns=warns.append("\n").append(eobj.getModuleName()).append(":")
																												  .append(eobj.getComponentName())
																												  .append(":")
																												  .append(eobj.getMessage())	;		
												 }					
														  
					  }			
						
					// Any failure aborts preparation with every collected error in the message;
					// warnings alone are only logged.
					if(failed==true) {
						StringBuffer str = new StringBuffer();
						str.append("Archive validation failed - failures are :");
						str.append(errs.toString());
						logger.logEvent(str.toString());
						StringBuffer str1=new StringBuffer();
						str1.append("Archive validation failed for ").append(appObject.getApplicationName()).append(": ")
															.append("To deploy the application ignoring the ")
				 											.append("validation errors, use 'deploy/prepare <application> -validatearchive false'")
															.append("\nValidation Errors are:\n").append(errs.toString());
						throw new J2eePrepareException(str1.toString());
				} else if(warns.length()!=0) {		
					StringBuffer buffer =new StringBuffer();
					buffer.append("Archive validation successful with some warnings:").append(warns.toString());
					logger.logMessage("J2EE9999V", buffer.toString());
				} else {
					logger.logMessage("J2EE9999V","Archive validation successful");
				}
				System.out.println("\n");
			  } catch(ValidationException ex){
	            	// An error inside the validator itself is logged and wrapped instead of being
	            	// reported as a list of validation failures.
	            	logger.logMessage("DEPLOY0301", 
	            					  appObject.getApplicationName(), ex);
	              
	            	StringBuffer str = new StringBuffer();
	            	str.append("Failed to validate archive [").append(appObject.getApplicationName()).
	            	                                           append("]");
	              throw new J2eePrepareException(str.toString(), ex);
	              }
	           }
			} 
	   } else {
			logger.logMessage("J2EE9999V", "\nArchive validation is currently off\nTo deploy with archive validation enabled, use 'deploy <application> -validatearchive true' or turn it on in deploy-config.xml");
			System.out.println("\n\n");
		}
	}
	
	private DeployHandler getHandler(URL archiveFile){
		boolean accept =false;
		// An exception from a handler's accept is logged at debug and counts as a refusal, so the
		// loop moves on; null is returned when no handler accepts or the list is empty.
		for(int i=0; i< deployHandlers.size(); i++){
			DeployHandler handler = (DeployHandler)deployHandlers.get(i);
			try{
				accept = handler.accept(archiveFile);
			}catch(Exception ex){
				logger.debug("exception while checking accept() of the handler" + 
							 handler.getClass().getName() , ex);
            }
			if(accept == true)
				return handler;
		}
		return null;
	}
  
	/**
	 * A new entry gets state 1 when started and 2 otherwise. An existing entry gets 1 when
	 * started, 3 when not started inside a deploy, and keeps its state when not started outside a
	 * deploy. The type is overwritten in every case.
	 */
	private void initDeployInfo(String appName, boolean started, int type){
		DeployedAppInfo applicationInfo = getApplication(appName);
    	if(applicationInfo == null){
    		applicationInfo = new DeployedAppInfo(appName);
    		deployedApps.put(appName, applicationInfo);
    		applicationInfo.setType(type);
    		if(started)
    			applicationInfo.setState(1);
    		else 
    			applicationInfo.setState(2);
    	} else {
    		applicationInfo.setType(type);
    		if(started){
    			applicationInfo.setState(1);
    		} else if(isPartOfDeploy()){
    			applicationInfo.setState(3);    		
    		}
    	}
	}
	
	/**
	 * Returns the application name for the given archive path
	 */
	public String getApplicationName(String archivePath, Properties props) throws IOException{
	   String vhost = props.getProperty("vhost");
	   String context = props.getProperty("context");
	   // Only context "/" whose virtual host doc root equals the archive path gets the special
	   // name, for example vhost main gives main_defaultApp.
	   if(context != null && context.equals("/")) {
		 //an application deployed at the context path "/" from the doc root of the
		 //virtual host is named <vhost>_defaultApp
		   String docbase = HandlerUtil.getDocRootForApp(vhost);
    	   if(docbase != null && archivePath.equals(docbase)){
    		    return vhost + "_defaultApp";
    	   }
	   }
	  // Everything after the last separator, extension included: /apps/shop.ear gives shop.ear,
	  // and a path without a separator is returned whole.
	  return archivePath.substring(archivePath.lastIndexOf(File.separator)+1);
	}
	
	public void prepareApplication(String appName, byte[] appData, 
			  Properties props, DeploymentProgressListener listener) 
  throws J2eePrepareException{
		  
		  File f = null;
		  try{
			  // The bytes go to a file under the service temp directory; the prepared name is
			  // derived from that file's path by the URL overload.
			  f = new File(Util.getAppFilePath(serviceContext.getTempDir(), appName, appData));
		  }catch(Exception e){
			  logger.logMessage("DEPLOY0301", 
					     appName, e);
			  throw new J2eePrepareException("Failed to write application bytes to disk for application [" + 
					  				   appName+ "]", e);
		  }
      
		  try{
			  prepareApplication(f.toURL(), props, listener);      
		  } catch (MalformedURLException e) {
			
			 logger.logMessage("DEPLOY0301", 
				 		appName, e);
			 throw new J2eePrepareException("Invalid Application Path " + e.getLocalizedMessage(), e);
		  } finally{
			 // The temporary file is deleted whether preparation succeeded or failed, and errors
			 // while deleting are ignored.
			 try{
				FileUtility.deleteRecursively(f);
			 }catch(Throwable th){}
		  }
	}
	
	/**
	 * 
	 * Equivalent of prepareApplication() + startApplication() 
	 * 
	 */
	public void deployApplication(URL appFile, Properties props, DeploymentProgressListener listener) 
									throws J2eeDeploymentException{
		String appName = null;
		// The name is computed here too because startApplication, notifications and cleanup need
		// it after the prepare step.
		try {
			File f = new File(appFile.getPath()); 
		 	appName = getApplicationName(f.getCanonicalPath(), props);
		}catch(IOException e){
			throw new J2eeDeploymentException("Failed to get application name from URL : " + appFile.toString());
		}

        try{
    		
    		// Marks this thread as inside a deploy, so checkRedeploy stops a started application
    		// instead of refusing and prepare leaves version recording to the start step.
    		isPartOfDeploy.set(new Boolean(true));
	  
	    	prepareApplication(appFile, props, listener);
	    	
	    	startApplication(appName, props, listener);	    	
	    	
	    	// Notifications are sent only after both prepare and start have succeeded.
	    	adminDeployService.delegateNotification(appName, " Deployed Application " + appName);
	    	
	    	//notify all MBeans about this app's deploy
	        adminDeployService.appDeployed(appName);	         
	    	
    	} catch(J2eePrepareException j2e){
    		throw new J2eeDeploymentException(j2e);
	    } catch (J2eeStartException j2e) {
           // A start failure removes the just-prepared application so no prepared but unstartable
           // entry stays registered; errors during that removal are only logged at debug.
           try{
	          removeApplication(appName);  
           }catch(Throwable th){
             logger.debug("Error while cleaning up failed deployment", th);  
           }	
           throw new J2eeDeploymentException(j2e);
	    } catch(Exception e){
		   throw new J2eeDeploymentException("Unexpected Error during deployment of the application[" + 
										appName+ "]", e);
	    }finally{
	  	   isPartOfDeploy.set(null);	
	    }
	}
	
	public void deployApplicationGroup(List archivePaths, Properties props, DeploymentProgressListener listener)
		throws J2eeDeploymentException{
		// A null or empty list is refused before any configuration is touched.
		if (archivePaths == null || archivePaths.isEmpty())
			throw new J2eeDeploymentException(" Cannot deploy empty application group");
		
		String appArchivePath = null;
		try{
		   // Records the group in configuration and in memory first, then deploys the archives in
		   // list order; the first failure stops the loop and leaves the earlier archives
		   // deployed.
		   applicationConfig.appGroupDeployed(getApplicationNameSet(archivePaths, props));
		   applicationGrps.add(new ApplicationGroup(getApplicationNameSet(archivePaths, props)));
		   for (Iterator it = archivePaths.iterator(); it.hasNext();){
			   appArchivePath = (String)it.next();
			   deployApplication((new File(appArchivePath)).toURL(), props, listener);
		   }		   
		}catch(ConfigException e){
			throw new J2eeDeploymentException(" Unable to obtain/save configuration for application group:" +
					e.getLocalizedMessage(), e);
		}catch(MalformedURLException e){
			throw new J2eeDeploymentException(" Archive [" + appArchivePath +"] does not exist:" +
					e.getLocalizedMessage(), e);
		}catch(Exception e){
			throw new J2eeDeploymentException(" Unable to deploy application group:" +
					e.getLocalizedMessage(), e);
		}
	}
	
	public void deployApplicationGroup(String appName, List archivePaths, Properties props, DeploymentProgressListener listener) 
		throws J2eeDeploymentException{
		if (archivePaths == null || archivePaths.isEmpty())
			throw new J2eeDeploymentException(" Cannot deploy empty application group");
		
		// The group is found through appName, which must already belong to a group; each new
		// application joins it in memory only after its own deploy succeeds.
		ApplicationGroup group = getGrpForApp(appName);
		if (group == null){
			throw new J2eeDeploymentException(" Application [" + appName + "] is not part of any " +
					   "pre-existing group");
		}
		
		String appArchivePath = null;
		try{
		   applicationConfig.appGroupDeployedWithExisting(appName, getApplicationNameSet(archivePaths, props));
	
		   for (Iterator it = archivePaths.iterator(); it.hasNext();){
			   appArchivePath = (String)it.next();
			   deployApplication((new File(appArchivePath)).toURL(), props, listener);
			   // This name is taken from the raw path string, not a canonical path as in the URL
			   // overload of deployApplication.
			   group.addApplication(getApplicationName(appArchivePath, props));
		   }
		}catch(ConfigException e){
			throw new J2eeDeploymentException(" Unable to obtain/save configuration for application group:" +
					e.getLocalizedMessage(), e);
		}catch(MalformedURLException e){
			throw new J2eeDeploymentException(" Archive [" + appArchivePath +"] does not exist:" +
					e.getLocalizedMessage(), e);
		}catch(Exception e){
			throw new J2eeDeploymentException(" Unable to deploy application group:" +
					e.getLocalizedMessage(), e);
		}
	}	
	
	private Set getApplicationNameSet(List archivePaths, Properties props) throws IOException{
	    // Duplicate names collapse, so two archives with the same file name count once.
	    Set appNames = new HashSet();
	    for (Iterator it = archivePaths.iterator(); it.hasNext();){
	    	appNames.add(getApplicationName((String)it.next(), props));
	    }
	    return appNames;
	}
		
	/**
	 * Deploys an application from the bytes of its archive
	 *
	 */
	public void deployApplication(String appName, byte[] appData, 
			  Properties props, DeploymentProgressListener listener) 
				throws J2eeDeploymentException{
		
		File f = null;
		try{
			// Uses the same temporary file approach as the byte overload of prepareApplication;
			// the file is deleted whether the deploy succeeds or fails.
			f = new File(Util.getAppFilePath(serviceContext.getTempDir(), appName, appData));
		}catch(Exception e){
			logger.logThrowable(e);
			throw new J2eeDeploymentException("Failed to write application bytes to disk for application [" + 
					  appName+ "]");
		}
  
		try{
			deployApplication(f.toURL(), props, listener);      
		} catch (MalformedURLException e) {
		    logger.logThrowable(e);
			throw new J2eeDeploymentException("Invalid Application Path " + e.getLocalizedMessage(), e);
		} finally{
			try{
				FileUtility.deleteRecursively(f);
			}catch(Throwable th){}
		}	        
	}

    /** 
     * Prepare the deployable <code>ApplicationObject</code> using the deployer
     * corresponding to the application type.
     * The application is prepared and not started in this step.
     * The properties specific to the deployer should be passed through the Properties
     * passed.
     */
    public void prepareApplication(ApplicationObject appObject, Properties props, DeploymentProgressListener listener) 
    		throws J2eePrepareException {
        
		FileOutputStream oStream = null;
		String appName = appObject.getApplicationName();
				
    	logger.logEvent("Preparing application " + appName + " with properties " + props);	
        
        // Times the whole deployer prepare; the outer finally stops the timer on every path.
        TimerCalculator prepareTimeCalculator = TimerCalculator.getCalculatorForDeployment(true, appName, TimingLocationRepository.applicationPrepareTime);
		Object prepareTimeCalculatorToken = prepareTimeCalculator.start();
		try {
            int appType = appObject.getApplicationType();
           
            // The archive analyser and the start notification come before the deployer lookup, so
            // they run even when no deployer exists for the type.
            adminDeployService.makeArchiveAnalyser( appObject, props );
        
			adminDeployService.delegateNotification(appName, "Starting Preparation of " + appName); 
        
			Deployer deployer = (Deployer)deployerMap.get(Integer.valueOf(appType));
			if (deployer == null){
				logger.logMessage("DEPLOY9999", 
						"No Deploy Handler currently registered for application :" + appName );
				throw new J2eePrepareException("No Deploy Handler currently registered "+
										"for application :" + appName );
			}
			
			//check whether the application status is redeployable
			checkRedeploy(appName, false);
		
			// The redeploy check above is never forced here; a redeploy is detected by an object
			// already registered under the same name.
			ApplicationObject existingAppObject = (ApplicationObject) appObjects.get(appName);
			Util.applyDeployProperties(props, applicationConfig, existingAppObject != null);		
			// When called from the URL overload, both calls see the same registered object and so
			// resolve the same version directory; application.ser is written there.
			String appDir = getAppDir(appName, existingAppObject, props);
		
			// A new context, carrying the parent class loader, group loader and switches, is
			// attached before validation and the deployer read it.
			DeployContext context = getDeployContext(null, appObject, props);
			appObject.setDeployContext(context);
    
			try{
				// Archive validation runs before the deployer, so a failed validation leaves
				// nothing prepared.
				validateArchive(appObject, props);
	        
	        	if(existingAppObject != null){	        
		            deployer.prepare(appObject, existingAppObject,
							 props, listener);	        
	        	}else{
		    		deployer.prepare(appObject, props, listener);
	        	}
			
	      		// The object is registered and its info updated only after the deployer accepts
	      		// it, so a failed prepare leaves the previously registered object in place.
	      		appObjects.put(appName, appObject);
                
	        	initDeployInfo(appName, false, appObject.getDeployedAppType());
            
               	// Deployed type 7 objects are not timestamped, serialized, recorded in
               	// configuration or version-trimmed.
               	if(appObject.getDeployedAppType() != 7){
               	   appObject.setDeploymentTimeStamp(System.currentTimeMillis());
			  
               	   File sFile = new File(appDir + File.separator 
                                 + APPLICATION_OBJECT_SER);
			
			       oStream = new FileOutputStream(sFile);
			       // The serialized object is what initApplication, distributeApplication and
			       // validateStart read back later, so it must describe the prepared state.
			       new ObjectOutputStream(oStream).writeObject(appObject);
				
			 // Names listed by ApplicationNames are not recorded in the configuration.
			 if(!ApplicationNames.getAppNames().contains(appName))
			 	applicationConfig.appDeployed(appName, appObject.getVersion());
			 
			//the version information is persisted here only when not part of a deploy
			if(!isPartOfDeploy()) {			 
				// Inside a deploy the version is written by _startApplication after a successful
				// start; a plain prepare writes it now.
				persistLastAccessedVersion(appName, appObject);			 
			}
			//Delete the Versions as specified		
            Util.deleteVersionsIfRequired(appObject, props, archiveDir);		
					
					
                    }
              } catch(J2eePrepareException j2e){
                  		// Each failure cleans up the new object's files unless configured to keep
                  		// them, logs, and surfaces as J2eePrepareException.
                  		if(applicationConfig.retainFilesOnFailedDeployment() == false)
                  			   Util.cleanUpFailedDeployment(appObject, archiveDir);
  		  
  	              logger.logMessage("DEPLOY0301", 
     						  	    appObject.getApplicationName(), j2e.getException());
	                 throw j2e;
              }catch(IOException ioe){
           		 if(applicationConfig.retainFilesOnFailedDeployment() == false)
                          	 Util.cleanUpFailedDeployment(appObject, archiveDir);
           		
           	     logger.logMessage("DEPLOY0301", 
   						 		appObject.getApplicationName(), ioe);
    	 
           	      throw new J2eePrepareException("Failed to persist Application Object :"+ 
           		    						appObject, ioe);
           } catch(ConfigException ce){
        		 if(applicationConfig.retainFilesOnFailedDeployment() == false)
                              Util.cleanUpFailedDeployment(appObject, archiveDir);
        		 
        	     logger.logMessage("DEPLOY0301", 
    							 appObject.getApplicationName(), ce);
              
        	     throw new J2eePrepareException("Failed to add entry in configuration for application [" + 
        	    	 					appName + "]", ce);
           } finally {
              try{
                  // oStream is still null for type 7 objects or when an earlier step failed; the
                  // empty catch absorbs that case as well as close errors.
                  oStream.close();
              }catch(Exception e){}
			    //cleanup the versioned files, if versions are not enabled
			if(!applicationConfig.enableVersions()) {
			  // With versioning off, the previous version's directory is removed once this prepare
			  // ends, whether it succeeded or not.
			  if (existingAppObject != null) {				  
				Util.cleanUpVersionDir(existingAppObject);  
			  }
			}
           }    
		}finally{
	       prepareTimeCalculator.stop(prepareTimeCalculatorToken);
   		}
        // The completion notification is sent only when prepare did not throw.
        adminDeployService.delegateNotification(appName, "Preparation of " + appName + " completed ");
     }
	
	private void checkRedeploy(String appName, boolean force) throws J2eePrepareException {
    
		// With no registered object, only a forced request acts, deleting a leftover
		// <archives>/<name> directory; otherwise there is nothing to check.
		if(appObjects.get(appName) == null) {
			if(force) {
			  File f= new File(archiveDir + File.separator + appName);
			  if(f.exists()) {
				  logger.logEvent("Forced deployment for "+appName+" requested - removing previously deployed application");
			      Util.removeApplication(appName, archiveDir+File.separator+appName);
			  }										  
			}
			return;
		}
		
		// A started application can be re-prepared only inside a deploy, where it is stopped
		// first; a plain prepare refuses.
		if(getApplication(appName).getState() == 1){
			if(!isPartOfDeploy()){
				throw new J2eePrepareException("Cannot re-prepare started application [" + appName + "] " +
					   ",Stop the application to re-prepare");
			}
			logger.logMessage("DEPLOY0165", appName);
			if(!stopApplication(appName))
				throw new J2eePrepareException("Failed to stop application [" + appName + "] : " +
						                        "cannot redeploy/reprepare");
		}
        // A forced redeploy of a registered application removes it fully; a false result from
        // removeApplication aborts the prepare.
        if(force && !removeApplication(appName)){
            throw new J2eePrepareException("Error While cleaning up application directories for forced deployment " +
                            ":+[" + appName + "]" );
        }

        // Inside a deploy, the group of a still-registered application gets a fresh empty class
        // loader over the same parent, replacing the loader the group held.
        if(isPartOfDeploy() && appObjects.get(appName) != null){			
		   ApplicationObject appObject = (ApplicationObject)appObjects.get(appName);
		   ClassLoader parentClassLoader = getParentClassLoaderForApp(appObject);
		   ClassLoader groupClassLoader =
			   new ProtonURLClassLoader("", parentClassLoader);
		   ApplicationGroup group = getGrpForApp(appName);
		   if (group != null)
			  group.setGroupClassLoader(groupClassLoader); // set the group class loader here      
		}

    }
  
    /**
     * Will deploy the application specified by the properties passed; 
     * Internally calls the <code>prepareApplication</code> and 
     * <code>startApplication</code>
     */
   public void deployApplication(ApplicationObject appObject, 
		  Properties props, DeploymentProgressListener listener) throws J2eeDeploymentException{
        
	   // Unlike the URL overload, a start failure here does not remove the prepared application.
	   String appName = appObject.getApplicationName();
       try{
                  
		  isPartOfDeploy.set(new Boolean(true));
		  prepareApplication( appObject, props, listener);
		  startApplication(appName, props, listener);
		  adminDeployService.delegateNotification(appName," Deployed Application " + appName);
		  adminDeployService.appDeployed(appName);  
       } catch(J2eePrepareException j2e){
           throw new J2eeDeploymentException(j2e);
       } catch (J2eeStartException j2e) {
           throw new J2eeDeploymentException(j2e);
       } catch(Exception e){
           throw new J2eeDeploymentException("Unexpected Error during deployment of the application[" + 
										appName + "]", e);
       }finally{
    	   isPartOfDeploy.set(null);}
	   }
	
    /**
     * starts an application after its deployment
     */
   public void startApplication(String appName, 
    		Properties props, DeploymentProgressListener listener) 
    	throws J2eeStartException{
   
    	logger.logEvent("Starting application " + appName + " with properties " + props);	
      // Applications named by ApplicationNames skip timing, group handling and the hook and admin
      // start notifications at the end of this method.
      if (ApplicationNames.getAppNames().contains(appName)){
         try{
            _startApplication(appName, props, listener);
            return;
         }catch(J2eeStartException e){
         	logger.logMessage("DEPLOY0303", appName, e.getException());
         	throw e;
		 }  	
     }else{
         TimerCalculator startTimeCalculator = TimerCalculator.getCalculatorForDeployment(true, appName, TimingLocationRepository.applicationStartTime);
         Object startTimeCalculatorToken = startTimeCalculator.start();
         try{
            ApplicationGroup applicationGroup = getGrpForApp(appName);
            // Group class loading applies only when multi-application class loading is enabled and
            // the name belongs to a group.
            if(applicationConfig.isMultiAppClassLoaderEnabled() && applicationGroup != null){
            	//app grp is defined for this group or multi app class loader is enabled across all
            	logger.logMessage("DEPLOY9999V", "Single classloader is being used for all applications");
            	// The group loader is rebuilt when none exists yet or this application has state
            	// 3; otherwise the existing loader is reused and only this application starts.
            	if(applicationGroup.getGroupClassLoader() == null || hasStoppedBefore(appName)){
                   ApplicationObject appObject = (ApplicationObject)appObjects.get(appName);
                   ClassLoader parentClassLoader = getParentClassLoaderForApp(appObject);
      			   ClassLoader groupClassLoader = null;
                   // Dynamic proxies choose the RMI class loader; in both branches the class file
                   // server port is passed when a server exists.
                   if(enableDynamicProxies(appName)){
                   	  if(classFileServer != null)
                         groupClassLoader = new DynamicRMIClassLoader("",classFileServer.getFileServerPort(),parentClassLoader);
                   	  else 
                   	     groupClassLoader = new DynamicRMIClassLoader("",parentClassLoader);
                   } else {
                   	  if(classFileServer != null)
                         groupClassLoader = new ProtonURLClassLoader("",classFileServer.getFileServerPort(),parentClassLoader);
                   	  else 
                   	     groupClassLoader = new ProtonURLClassLoader("",parentClassLoader);
                   }        
                   applicationGroup.setGroupClassLoader(groupClassLoader);
               	  // startGroup restarts every started member under the new loader before this
               	  // application itself starts.
               	  startGroup(getGrpForApp(appName), props, listener);
               	  _startApplication(appName, props, listener);            	
            	} else {           	
            	  _startApplication(appName, props, listener);            	
            	}	
          } else {
             _startApplication(appName, props, listener);
          }	 	
	      logger.logMessage("DEPLOY0006", "Started", appName);
         }catch(J2eeStartException e){
         	 logger.logMessage("DEPLOY0303", appName, e.getException());
         	 throw e;
		 } finally{
			startTimeCalculator.stop(startTimeCalculatorToken);
		 }
       }
       // Start hooks and the admin start notification run only after a successful start of an
       // application not listed by ApplicationNames.
       applicationHookDelegate.delegateStart(appName);
       adminDeployService.appStarted(appName);
	}
   
   boolean isStartedApp(String appName){
		// Only state 1 counts as started; unknown names are reported as not started.
		DeployedAppInfo applicationInfo = (DeployedAppInfo)deployedApps.get(appName);
		if(applicationInfo != null ){
			if(applicationInfo.getState() == 1)
				return true;
			else
				return false;
		}else{
			return false;
		}	
	}
	
    public void _startApplication(String appName, 
    		Properties props, DeploymentProgressListener listener) throws J2eeStartException{
	    
	    //handle explicitly set properties through the property argument
	    Util.applyStartProperties(props, applicationConfig);	    
    	
	    // validateStart may reload the object from disk, so the object is read from the map only
	    // after it.
	    validateStart(appName, props);
		    	    
		ApplicationObject appObject = (ApplicationObject)appObjects.get(appName);
		
		// Web applications first drop other applications that occupy the default context on the
		// same virtual host.
		if(appObject.getWARMetaInfo() != null){
		    unregisterDefaultContextApplication(appName, props);
		}
		
    	int applicationType = appObject.getApplicationType();
    	
    	Deployer deployer = (Deployer)deployerMap.get(Integer.valueOf(applicationType));
    	
    	// In a cluster a missing deployer is skipped silently without starting anything; outside a
    	// cluster it is an error.
    	if (deployer == null){
    		if(serviceContext.getKernel().getNodeInfo().isCluster()){
    			//application has enterprise part which has dropped out of cluster
    			//silently return
    			logger.logMessage("DEPLOY9999", "Some components of the application cannot be started, relevant container not available :" + appName ); 
    			return;
    		}else{
    			logger.logMessage("DEPLOY9999", 
						"No Deployer Currently registered for application :" + appName );
    			throw new J2eeStartException("No Deployer Currently registered for application :" + appName );
    		}
    	}
   	String previousExplodedWarValue = null; 
		    	
		try{	
           previousExplodedWarValue = setExplodedWarProperties();
		   applicationHookDelegate.delegatePrepare(appName);
		   // The state becomes 1 only after deployer.start returns normally.
		   deployer.start(appObject, props, listener);
		   ((DeployedAppInfo)deployedApps.get(appName)).setState(1);

		   adminDeployService.delegateNotification(appName, "Started Application " + appName);
		   
		   // This is the version write that prepare defers during a deploy; its failures are only
		   // logged.
		   persistLastAccessedVersion(appName, appObject);
		}catch(Exception e){
		   // On any failure the naming bindings for the application are removed, ignoring errors
		   // from that cleanup, and the error is rethrown as is or wrapped in J2eeStartException.
		   try{
			   NamingService namingS  = (NamingService)serviceContext.getService("NamingService");
			   namingS.unbindApplication(appName);
		   }catch(Exception e1){}
			   
		   if( e instanceof J2eeStartException)
               throw (J2eeStartException)e;
           else
		       throw new J2eeStartException(" Error Starting Application " + appName, e);
		} finally {
           resetExplodedWarProperties(previousExplodedWarValue);
        }
    }
   
    private void validateStart(String appName, Properties props) throws J2eeStartException{    	
    	
        //if deployment does not contain the app, throw ex
    	if ((appObjects.get(appName)) == null){
    		// Unknown names and already started applications are refused before anything is
    		// reloaded.
    		throw new J2eeStartException("Failed to find deployed application [" + appName + "]");
    	}
		//checking the state of the app, if app is in start state then cant start the app again
    	if (isStartedApp(appName)) {
    		throw new J2eeStartException("Application [" +appName + "] is already started ");
    	}
		
		//reload the prepared app only if 
	    //a) you are not part of deploy
	    //b) or, your app is part of an application group
	    //   so, you need to initApplication with the latest dir
	    Boolean isPartOfDeploy = (Boolean)this.isPartOfDeploy.get();
	    // Reload happens outside a deploy, or for group members even during one, so the registered
	    // object is replaced from the chosen version directory.
	    if((isPartOfDeploy == null) || (getGrpForApp(appName) != null)) {
		
	    	File verDir = null;
	    	// With versioning on, the latest version on disk must equal the latest version in
	    	// configuration; the version to start then comes from the properties through
	    	// Util.getVersionToUse, and a missing directory for it is an error.
	    	int latestVersion = Util.getLatestVersion(appName, archiveDir);
	    	if(applicationConfig.enableVersions() && !ApplicationNames.getAppNames().contains(appName)) {
	    	   //just make sure the version set in the appObject matches the latestVersion
                if(latestVersion != applicationConfig.getLatestVersion(appName)) {			
	    		   throw new J2eeStartException("Version Mismatch for application [" + appName + "]"+
	    							" : failed to find latest deployed version in archives");
	    		}
				int versionToUse = Util.getVersionToUse(appName, props, applicationConfig);			
				verDir = Util.getDirForVersion(appName, archiveDir, versionToUse);
				if(verDir == null) {
				   throw new J2eeStartException("Failed to find directories for the specified application "+
											 "version for ["+appName+"]");
                }	
	    	} 
            else 
            {
            	// Without versioning, or for names listed by ApplicationNames, the latest version
            	// directory on disk is used.
            	verDir = Util.getDirForVersion(appName, archiveDir, latestVersion);
	    	}
	    	// initApplication logs instead of throwing, so a failed reload keeps the previously
	    	// registered object.
	    	initApplication(appName, verDir, props);
			
			// Web content is extracted only outside a deploy.
			if(isPartOfDeploy == null) {
				extractWebContent(appName);
			}
	    }
	
	//apply start validation
	try {		  
	  // Start validation skips names listed by ApplicationNames and names ending in _defaultApp;
	  // severity 1 entries fail the start and severity 2 entries are logged as warnings.
	  if(Util.enableAppStartValidation(props, applicationConfig)) {	  
		if (!ApplicationNames.getAppNames().contains(appName) && !appName.endsWith("_defaultApp") ) {
									 
		  Properties appstartValidationProperties = applicationConfig.getValidationConfiguration().getAppstartValidationProperties();
		  appstartValidationProperties.setProperty("com.melnotec.earvalidator.validationlevel", "1");

		  System.out.print("\n");
		  logger.logMessage("DEPLOY1002","application start","-validateappstart");
		  System.out.print("\n\n");

		  AbstractResponse response = validateAppStart(appName, appstartValidationProperties);	  
		  boolean failed=false;
		  StringBuffer warns = new StringBuffer();
		  StringBuffer errs = new StringBuffer();
			  
		  for (Iterator iter=response.getResponseList().iterator();iter.hasNext();) {
				EntryObject eobj=(EntryObject)iter.next();
				if (eobj.getSeverity()==1) {	
					failed=true;
					errs.append(eobj.getModuleName()).append(":").
					append(eobj.getComponentName()).append(":").
					append(eobj.getMessage()).append("\n");
				} else if (eobj.getSeverity()==2) {
					warns=warns.append("\n").append(eobj.getModuleName()).append(":")
												.append(eobj.getComponentName()).append(":")
												.append(eobj.getMessage());		
			    }					
					  
		  }			
			  
		  if (failed==true) {		
		     logger.logEvent("J2EE9999V","Application start validation failed");
			  throw new J2eeStartException("Appstart validation failed. To deploy the application ignoring the "+ 
					    	   "validation errors, use 'deploy/prepare <application> -validateappstart false'" +
					    	   "\nValidation errors are :\n" + errs.toString());
		 } else if(warns.length()!=0) {		
		     StringBuffer buffer =new StringBuffer();
			 buffer.append("Application start validation successful with some warnings:").append(warns.toString());
			 logger.logMessage("J2EE9999V",buffer.toString());
		 } else {
			 logger.logMessage("J2EE9999V","Application start validation successful");
			 System.out.println("\n");
		 }									  
	   }									  
	}
	 else {
		logger.logMessage("J2EE9999V", "\nApplication start validation is currently turned off\nTo deploy with appstart validation enabled, use 'deploy <application> -validateappstart true' or turn it on in deploy-config.xml"); 
		System.out.println("\n\n");
	 }	 	
	} catch(ValidationException ex) {
	  // A validator error becomes J2eeStartException carrying the validator's message.
	  throw new J2eeStartException("Application cannot be started "+ ex.getLocalizedMessage(), ex);
	}			
	
   }
    
private void extractWebContent(String appName) throws J2eeStartException{    
	// Works only with versioning on and when the registered version differs from the last one
	// recorded in version.props. Example: registered 3, recorded 2 extracts content; both 3
	// extracts nothing.
	if(!applicationConfig.enableVersions()) 
		return;
	    	    
	ApplicationObject appObject = (ApplicationObject)appObjects.get(appName);
    
    int lastStartedVersion = getLastStartedVersion(appName);
	
    WARMetaInfo[] warMetaInfo = appObject.getWARMetaInfo();
    
    if(warMetaInfo == null)
    	return;   
	    
   	if(appObject.getVersion() != lastStartedVersion) {			
      for(int j= 0; j< warMetaInfo.length; j++) {
        WARMetaInfo wMi = warMetaInfo[j];
        // Each WAR whose web content source is not a directory is unpacked into <vhost public doc
        // root>/<context root>, creating that directory first.
        File file = new File(wMi.getWebContentSourcePath().getPath());
        try {            
    	   if(!file.isDirectory()) {
				
				StringBuffer publicDir=new StringBuffer();
			
    		   String dir = ((WebService)serviceContext.getService("WebContainer"))
           						 .getPublicDocRootForVHost((((DefaultDeployModule) appObject.getDeployModule())
           						 .getVirtualHost()));
               String root=wMi.getContextRoot();			   
							   	  		   
    		   publicDir.append(dir).append(File.separator).append(root); 		   
			   HandlerUtil.createDirectory(publicDir.toString());
    		   JAR.extractJar(file.getAbsolutePath(), publicDir.toString());			   
    	   }    	   
        }catch(Exception e){
        	// Any failure, including an unavailable web container, aborts the start with only the
        	// version in the message; the cause is logged at debug.
        	logger.debug(e);
        	throw new J2eeStartException("Error While extracting web content for version [" + 
        		    appObject.getVersion() + "]");
        }    	  
      }	
	}	    
}
    public boolean stopApplication(String appName){
   
        // Returns true without work when the application is not started, which also covers unknown
        // names.
        if ( !isStartedApp(appName)){
    	   return true;
        }
    	ApplicationObject appObject = (ApplicationObject)appObjects.get(appName);
		if(appObject == null){
			logger.logMessage("DEPLOY0215", appName);
			return false;
		}
    	
    	int applicationType = appObject.getApplicationType();
    	
    	Deployer deployer = (Deployer)deployerMap.get(Integer.valueOf(applicationType));
    	
    	if (deployer == null){
    		// In a cluster a missing deployer counts as a successful stop; elsewhere it fails.
    		if(serviceContext.getKernel().getNodeInfo().isCluster()){
    			//application has enterprise part dropped out of cluster
    			//silently return
    			logger.logMessage("DEPLOY9999", "Some components of the application cannot be stopped, relevant container not available :" + appName ); 
    			return true;
    		}else{
    			logger.logMessage("DEPLOY0217", "stop", appName);
    			return false;
    		}
    	}
    	    	
		boolean result = false;        
        
		try{
           
            // The classes location leaves the class file server search path before the deployer
            // stops the application.
            if(classFileServer != null)
                classFileServer.removeFromSearchPath(appObject.getClassesLocation());          
		  	
		  	// State 3 is set only when deployer.stop does not throw; a throw leaves the state
		  	// unchanged and the result false.
		  	result = deployer.stop(appObject, adminDeployService);
		    
		  	((DeployedAppInfo)deployedApps.get(appName)).setState(3);
		}catch(Throwable th){
			logger.logMessage("DEPLOY0218", "stop", appName, th);
			result = false;
		} finally {
           // Naming bindings are removed whatever the outcome; lookup and unbind failures are
           // logged.
           try{
            	NamingService namingS  = (NamingService)serviceContext.getService("NamingService");
				namingS.unbindApplication(appName);
           }catch(NamingException e1){
				logger.logMessage("DEPLOY9999",  "Failed to stop application [" + appName + "]", e1);
           }catch(ServiceUnavailableException e1){
				logger.logMessage("DEPLOY9999",  "Failed to stop application [" + appName + "]", e1);
           }
        }
		
		// Stop hooks and the admin notification run even when the deployer reported failure.
		applicationHookDelegate.delegateStop(appName);
   	    adminDeployService.appStopped(appName);
    	return result;
    }
    
    public boolean removeApplication(String appName){
    	
    	ApplicationObject appObject = (ApplicationObject)appObjects.get(appName);
    	
    	if ( appObject == null){
			logger.logMessage("DEPLOY0215", "remove", appName);
    		return false;
    	}
		// A started application is refused; it must be stopped first.
		if( ((DeployedAppInfo)deployedApps.get(appName)).getState() == 1){
			logger.logMessage("DEPLOY0025", appName);
			return false;				
		}
    	int applicationType = appObject.getApplicationType();
    
    	Deployer deployer = (Deployer)deployerMap.get(Integer.valueOf(applicationType));
		// A missing deployer refuses without touching maps or files.
		if (deployer == null){
			logger.logMessage("DEPLOY0217", "remove", appName);
			return false;	
		}
		
    	boolean result = false;        
        
		try{
		  result = deployer.remove(appObject, adminDeployService);
		}catch(Throwable th){
			logger.logMessage("DEPLOY9999V", "Unhandled error whle removing application "
						+ appName);
			result = false;
		}finally{
			// Once the deployer has run, cleanup happens whatever it returned: map entries, group
			// membership, every file under <archives>/<name>, and both configuration entries, each
			// configuration failure logged at debug.
			appObjects.remove(appName);
			deployedApps.remove(appName);
				
			ApplicationGroup applicationGroup = getGrpForApp(appName);
			if(applicationGroup != null) {
				applicationGroup.removeApplication(appName);
			}
					
			Util.removeApplication(appName, archiveDir + File.separator + appName);
			try {
                 applicationConfig.appRemovedFromGroup(appName);
			} catch(Exception e) {
			    logger.debug("Error while removing entry for group", e);	
			}
			try {
                 applicationConfig.appRemoved(appName);                 
			}catch(Exception e) {
			     logger.debug("Error while removing entry ", e);	
			}
		}    	
    	return result;
    
    }
    
	/**
    * Removes the version of the application given in the properties,
    * or removes the whole application if no version or the latest version is given.
    */    
   public boolean removeApplication(String appName, Properties props){
       
       // A missing use-version leaves version 0; a non-numeric value refuses the removal.
       String versionToUse = props.getProperty("use-version");
       int version = 0;
       if(versionToUse != null) {
           try {
              version = Integer.parseInt(versionToUse);
           } catch(NumberFormatException ne) {
               logger.debug(" Invalid Version Number ", ne);    
               return false;
           }
       }
      
       int latestVersion = 0;
       ApplicationObject appObject = getApplicationObject(appName);
       if(appObject == null) {
          logger.debug(" Application Object is Not present "+appName);
           return false;
       }
       latestVersion = appObject.getVersion();
       // Version 0 or the registered version removes the whole application; for example registered
       // 4 with use-version 2 deletes only the directory Util.getDirForVersion gives for version 2
       // and leaves the application registered.
       if(version == 0 || latestVersion == version){
           // if this is the latest version, then undeploy, so that 
           // primary maps for the version are not lost
          if(!removeApplication(appName))
              return false;
       } else {
           //delete the particular version of the application
           File versionDir = Util.getDirForVersion(appName, archiveDir, version);
           try {
               FileUtility.deleteRecursively(versionDir);
           } catch(Exception e) {
               logger.debug(" Failed to delete version directory ", e);
               return false;
           }
       }
       // The remove hook runs for both branches, only on success.
       applicationHookDelegate.delegateRemove(appName);
       return true;
   }
       
    public boolean undeployApplication(String appName){
    	// Both steps always run because their results are stored before combining;
    	// removeApplication then refuses if a failed stop left state 1.
    	boolean stop = stopApplication(appName);
        boolean remove = removeApplication(appName);
		return stop && remove;
    }
    
    /**
     * Stops the application and removes it, honouring the version given in the properties
     */
    public boolean undeployApplication(String appName, Properties props) {
        boolean stop = stopApplication(appName);
        boolean remove = removeApplication(appName, props);
        return stop && remove;
    }
    
    
    public void restartModule(String appName, String moduleName, Properties props) throws J2eeStartException{
    	ApplicationObject appObject = (ApplicationObject)appObjects.get(appName);
    	if(appObject == null)
    		throw new J2eeStartException("Failed to find deployed application [" + appName + "]");
    
    	Deployer deployer  = (Deployer)deployerMap.get(new Integer(appObject.getApplicationType()));
    	// Hands the restart of one module to the deployer registered for the application's type,
    	// without touching this service's maps.
    	deployer.restartModule(appObject, moduleName, props);    	
    }
    
    public byte[] makePreparedArchive(String appName, Properties props) throws J2eePrepareException{
    	
    	ApplicationObject appObject = (ApplicationObject)appObjects.get(appName);
    	
    	if ( appObject == null){
			throw new J2eePrepareException("Failed to find deployed application [" + appName + "] :" +
					                       " cannot make prepared archive"	);
    	}
    	
    	// Packs the registered application into bytes through PARDelegate; distributeApplication
    	// takes bytes of that kind and unpacks them with PARDelegate.extractApp.
    	return new PARDelegate(archiveDir, serviceContext, appObject).makePreparedArchive(appName, props);
    }
    
    public void distributeApplication(String appName, byte[] parBytes, Properties props) throws J2eeDeploymentException{
   	   
       // The virtual host for moving web content defaults to default when vhost-name is not given.
       String vhost = props.getProperty("vhost-name","default");
   	   
       ApplicationObject appObject = (ApplicationObject)appObjects.get(appName);
		
	   // A registered application must stop before its files are replaced.
	   if (appObject != null && !stopApplication(appObject.getApplicationName()))
          throw new J2eeDeploymentException("Failed to stop deployed application : cannot distribute " + appName);		
    	
       PARDelegate parDelegate= new PARDelegate(archiveDir, serviceContext, appName);

	   parDelegate.extractApp(parBytes);
       try{
    		
	    	// The object read from the latest version directory decides whether web content must
	    	// be moved; initApplication then registers it and records it in configuration.
	    	appObject = readApplicationObject(Util.getLatestVersionDir(appName, archiveDir));
	    }catch(Exception e){
	    	throw new J2eeDeploymentException(e);
       }
       if(appObject.getWARMetaInfo() != null)
          parDelegate.moveWeb(appObject, vhost);
       initApplication(appName);
    }
    
	private ApplicationObject readApplicationObject(File appDir) throws Exception{
		// The stream is closed in every case, including a failed read.
		FileInputStream fis = new FileInputStream(appDir + File.separator + APPLICATION_OBJECT_SER);
		try {
			return (ApplicationObject)new ObjectInputStream(fis).readObject();
		} finally {
			fis.close();
		}
	}

	public AbstractResponse validateArchive (URL archivePath, Properties props) 
throws
		ValidationException {
		
		String workDirPath=null;
		
	EARValidator earValidator = null;
		try {
	File file = new File(archivePath.getPath());
	if(!file.exists())
		throw new ValidationException(" Archive ["+file+"] does not exist"); 

	workDirPath = serviceContext.getKernel().getTempDir() + 
	     File.separator + "appdirs" +
		 File.separator + "validator" +
		 File.separator + file.getName(); 
							
	new File(workDirPath).mkdirs();
			
	earValidator = new EARValidator(file.getAbsolutePath(), workDirPath);
	// When the caller passes properties, that object is modified by the three settings below.
	if(props == null)
		props = new Properties();
			//props holds specific set of properties for validation.
	props.setProperty("com.melnotec.validation.archive.standard", "true");
	props.setProperty("com.melnotec.validation.archive.custom", "true");
	props.setProperty("com.melnotec.validation.archive.custom.runtime", "true");
	return earValidator.validate(props);
		}catch(ValidationException ex){
			throw ex;
		}catch(Throwable th){
			logger.logThrowable(th);
			throw new ValidationException("Error while validating archive " + th.getMessage());
		}finally{
			try{
	FileUtility.deleteRecursively(workDirPath);
			}catch(Throwable th){}
		}
	}
	
	public AbstractResponse validateArchive(String appName, byte[] appData, 
			Properties props) throws ValidationException{
		
		File f = null;
		try{
			// Same temporary file approach as the other byte overloads; the file is deleted after
			// validation whatever the result.
			f = new File(Util.getAppFilePath(serviceContext.getTempDir(), appName, appData));
		}catch(Exception e){
			logger.logThrowable(e);
			throw new ValidationException("Failed to write application bytes to disk for application [" + 
					  appName+ "]");
		}
		
		try{
			return validateArchive(f.toURL(), props);      
		} catch (MalformedURLException e) {
			logger.logMessage("J2EE9999", "Failed to validate archive " + appName, e);			
			throw new ValidationException("Failed to validate archive " + appName + ":" + e.getMessage());
		} finally{
			try{
				FileUtility.deleteRecursively(f);
			}catch(Throwable th){}
		}	        
	}
	
	public AbstractResponse validateAppStart(String applicationName, Properties props) throws ValidationException{ 
			// Validates the registered object for the name with the runtime validator and the
			// given properties.
			return new RunTimeValidator(getApplicationObject(applicationName)).validate(props);
	 }	
	
	public int getLastStartedVersion (String appName) {
		
		Properties p = new Properties();
		FileInputStream fis = null;
		// Any read or parse problem yields DEFAULT_VERSION: a missing version.props or a value
		// such as abc gives 1, while a stored 3 gives 3.
		int version = DEFAULT_VERSION;
		try {
          fis = new FileInputStream(archiveDir + File.separator + appName + File.separator + VERSION_FILE);
          if(fis != null) {
        	  p.load(fis);
        	  String versionString = p.getProperty(VERSION_PROPERTY, new Integer(DEFAULT_VERSION).toString());
        	  version = (new Integer(versionString)).intValue();
          }
		} catch(IOException ioe) {
			logger.debug("Failed to get last accessed version from the version.props file for application " + appName, ioe);
		} catch(SecurityException se) {
			logger.logThrowable(se);
		} catch(NumberFormatException ne) {
			logger.debug("Invalid version in version.props file for application " + appName, ne);
		} finally {
			try{
		  	    if(fis != null)
		  		   fis.close();
			} catch(Exception e) {
				
			}
		}
		return version;
	}
	
	public void migrateConfiguration(String appName, Properties props) throws J2eeDeploymentException {
	    String webContainerType = props.getProperty("vendor");
	    // Only two vendor values are recognised, each with its own migrator; a missing or other
	    // vendor does nothing.
	    if(webContainerType != null) {
	        if(webContainerType.equals("tomcat")) {
	    		try {
	    			new TomcatConfigMigrator(serviceContext, appName).migrateConfig();
	    		} catch(UnsupportedConfigException uce) {
                    throw new J2eeDeploymentException("DEPLOY0704", uce);	    			
	    		}        
	    	} else if(webContainerType.equals("apache")) {
	    	    try {
    				new ApacheConfigMigrator(serviceContext, appName).parseConfig();
    			}catch(UnsupportedConfigException u) {
	        		throw new J2eeDeploymentException("DEPLOY0801", u);
    			}
	    	}
	    }
	}
	
	private void persistLastAccessedVersion(String appName, ApplicationObject appObject) {
	     
		// Overwrites version.props with just the application's current version; failures are
		// logged at debug, so they never stop prepare or start.
		Properties p = new Properties();
		FileOutputStream fos = null;
		
		File fil = new File(archiveDir + File.separator + appName + File.separator 
				+ VERSION_FILE);
		
		try {			
			if(!fil.exists()) {
				fil.createNewFile();
			}
			fos = new FileOutputStream(fil);
			p.setProperty(VERSION_PROPERTY, new Integer(appObject.getVersion()).toString());
			p.store(fos, "Example Vendor");
		}
		catch(FileNotFoundException fe) {
			logger.debug("Failed to find version.props file for application " + appName);
		}
		catch(IOException io) {
			logger.debug("Failed to persist version information for application " + appName);
		}			
		finally {
			try {
			   fos.close();
			}
			catch(Exception e) {}
		}
	}

	private void initApplications(){

		// Loads each directory accepted by Util.getAppFilter that is not listed by
		// ApplicationNames and not yet registered, from its latest version directory; listed names
		// are loaded on the WebContainer event instead.
		File dir = new File(archiveDir);		
		File[] apps = dir.listFiles(Util.getAppFilter());
    	for(int i=0;i<apps.length;i++){
    		String appName = apps[i].getName();
    		if(ApplicationNames.getAppNames().contains(appName))
    			continue;
    		if(getApplicationObject(appName) == null){
      		  File appDir = Util.getLatestVersionDir(appName, archiveDir);
      		  if (appDir == null) {
      		    logger.logMessage("DEPLOY0300", appName);
      		  } else {
    			  initApplication(appName, appDir, new Properties());
      		  }
    		}	
    	}
	}
	
	void initApplication(String appName) {
		// Loads the latest version and records it in configuration as deployed; recording
		// failures, including when nothing could be loaded, are logged at debug.
		File appDir = Util.getLatestVersionDir(appName, archiveDir);
		if(appDir != null)
		   initApplication(appName, appDir, new Properties());
		ApplicationObject app = (ApplicationObject)appObjects.get(appName);
		try {
	  	   applicationConfig.appDeployed(appName, app.getVersion());
		} catch(Exception e) {
			logger.debug(e);
		}
	}

	void initApplication(String appName, int version) {
		// Loads the given version when its directory exists; otherwise nothing happens.
		File appDir = Util.getDirForVersion(appName, archiveDir, version);
		if(appDir != null)
	  	   initApplication(appName, appDir, new Properties());	  
	}

	private void initApplication(String appName, File appDir, Properties props){  
		
		FileInputStream fis = null;
		ApplicationObject appObject = null;
		try{
			// The object is deserialized, given a context whose working directory is this version
			// directory, registered, and entered with a not-started state.
			fis = new FileInputStream(new File(appDir + File.separator + APPLICATION_OBJECT_SER));		
			appObject = (ApplicationObject)new ObjectInputStream(fis).readObject();			
			DeployContextImpl context = new DeployContextImpl();
			context.setAppWorkingDir(appDir.getAbsolutePath());
			appObject.setDeployContext(getDeployContext(context, appObject, props));
			appObjects.put(appObject.getApplicationName(), appObject);
			initDeployInfo(appObject.getApplicationName(), false, appObject.getDeployedAppType());
            try{
                // Errors while adding the version to configuration are ignored so they do not undo
                // the load.
                applicationConfig.addVersionIfRequired(appName, appObject.getVersion());	            
            }catch(Throwable th){}
		}catch(Throwable ex){
            // Any load failure leaves the map unchanged; with cleanupapps set, the files are
            // removed as well as logged.
            if(cleanUpApps){
               Util.cleanUpFailedDeployment(appObject, archiveDir);
   		       logger.logMessage("J2EE9999V",
                   				 "Failed to initialize application [" + appName + "] - cleaning up:" + ex.getMessage(), ex);
            }else{
   		       logger.logMessage("J2EE9999V",
                   				 "Failed to initialize application [" + appName + "] " + ex.getMessage(), ex);
            }
		}finally{
			try{
			 fis.close();
			}catch(Exception e){}
		}
	}

	private void createDeployDir(){
		// Creates <node dir>/archives when missing; mkdirs failure is not checked here, and later
		// directory creation in getAppDir reports it.
		this.archiveDir = serviceContext.getKernel().getNodeDir() + File.separator + "archives";
		File f = new File(archiveDir);
		if(!f.exists())
			f.mkdirs();
	}

	
	private String getAppDir(String appName, ApplicationObject appObject, Properties props){
		
		// A first deployment uses version 1 and a redeploy the registered version plus one:
		// registered 2 gives <archives>/shop/shop_V3.
		int version = DEFAULT_VERSION;
		if(appObject != null)
			version = appObject.getVersion() + 1;
		String vhost = props.getProperty("vhost");
		// Names ending in _defaultApp deploy straight into the virtual host's public doc root; if
		// the web container is unavailable this falls through to the normal archive directories.
		if (appName.endsWith("_defaultApp")){
			try {
			  return ((WebService)serviceContext.getService("WebContainer"))
			  		   .getPublicDocRootForVHost(vhost);
			} catch(ServiceUnavailableException sue) {
			  logger.logMessage("J2EE9999V", " WebService not started ", sue);	
			}
		}
		File baseDirFile = new File(archiveDir);
		
		File appDir = new File(baseDirFile, appName);
		
		if(!appDir.exists()){
			if(!appDir.mkdirs()){
				logger.logMessage("DEPLOY0814", appDir, appName);
				// null tells callers the directory could not be created.
				return null;
			}
		}
		
		//create the version directory
		String versionDirName = appDir + File.separator + appName 
					   + VERSION + version;
		File verDir = new File(versionDirName);
		if(!verDir.exists()){
			if(!verDir.mkdirs()){
				logger.logMessage("DEPLOY0814", verDir, appName);
				return null;
			}
		}        
		return versionDirName;
	}
    
	
   
    private ClassLoader getParentClassLoaderForApp(ApplicationObject appObject) {
    	try{
    		// Any registered application of type 4, or this one being type 4, selects the resource
    		// service's RAR class loader; otherwise, or when that service is unavailable, the
    		// kernel extension class loader is used.
    		if(getAllApplications(4).length != 0 || 
                    appObject.getDeployedAppType() == 4){
    				return ((ResourceService)serviceContext.getService(
    							"ResourceService")).getRARClassLoader();
    		}
    	}catch(ServiceUnavailableException e){
    		logger.debug(" Resource Service not started ", e);
    	}
    	return serviceContext.getKernel().getExtensionClassLoader();
    }    
    
    private DeployContext getDeployContext(DeployContextImpl context, ApplicationObject appObject, Properties props){
    	String appName = appObject.getApplicationName();
    	if (context == null){
    		context = new DeployContextImpl();
    	}
    	
    	// The environment passes the parent loader, the group loader, the EJB proxy and DTD
    	// validation switches, and the class file server and file change notifier when present.
    	Map env = new HashMap();
    	
    	ClassLoader parentClassLoader = getParentClassLoaderForApp(appObject);
		env.put("application-parent-classloader", parentClassLoader);        

    	ApplicationGroup applicationGroup = getGrpForApp(appName);
    	if(applicationGroup != null){
    	  // The group loader is created lazily by the first application of a group that lacks one.
    	  if(applicationGroup.getGroupClassLoader() == null ){		  
		     logger.debug("Creating new group class loader for "+appName+" for group "+applicationGroup);
			 applicationGroup.setGroupClassLoader(new ProtonURLClassLoader("", parentClassLoader));
		  }
 	      env.put("application-group-classloader", applicationGroup.getGroupClassLoader());		 
    	} 
    	
		if(applicationConfig.enableProxiesForEJB()) {
		    env.put("enable-proxies-for-ejb", "true");
		}
		if(Util.enableDTDValidationOnStart(props, applicationConfig)) {
	 		env.put("dtd-validation", "true");		
	    }
        
	    if(classFileServer != null)
	    	env.put("class-file-server", classFileServer);
	    
	    if(fileChangeNotifier != null)
	    	env.put("file-change-notifier", fileChangeNotifier);
        
		context.setEnvironment(env);
		return context;
    }
    
    ApplicationGroup getGrpForApp(String appName){
    	
    	// Default-context applications and names listed by ApplicationNames never belong to a
    	// group.
    	if (appName.endsWith("_defaultApp"))
    		return null;
    	
    	if (ApplicationNames.getAppNames().contains(appName))
    		return null;
    	
    	// With multi-application class loading on and no groups configured, every other
    	// application joins one implicit group, created on first use; each lookup adds the name,
    	// so calling this method changes membership.
    	if(applicationConfig.isMultiAppClassLoaderEnabled() && 
    	   !applicationConfig.areAppGrpsDefined()){
    	   //if app grps are not configured and multiple apps can be load by 1 classloader
    	    ApplicationGroup grp = null;
    	   	if(applicationGrps.isEmpty()){
    	   		grp = new ApplicationGroup();
    	   		applicationGrps.add(grp);
    	   	} else 
    	   	   grp = (ApplicationGroup)applicationGrps.iterator().next();
    		//there is a single application group
    	   if(grp != null && !grp.contains(appName))
    		  grp.addApplication(appName);
    	      return grp;
    	}
    	
    	// Otherwise the first configured group containing the name is returned, or null.
    	for(Iterator it = applicationGrps.iterator(); it.hasNext();){
    		ApplicationGroup grp = (ApplicationGroup)it.next();
    		if(grp.contains(appName))
    			return grp;
    	}
    	
    	return null;
    }
    
    private void startGroup(ApplicationGroup applicationGroup, Properties props, DeploymentProgressListener listener) throws J2eeStartException {
    	DeployedAppInfo application = null;
    	Set applicationNames = applicationGroup.getApplications();
		// Each member with state 1 is unregistered, stopped, started again under the new group
		// loader and re-registered; stop and registration errors are logged, but a start failure
		// propagates and skips the remaining members.
		for (Iterator it = applicationNames.iterator(); it.hasNext();){
    		String appName = (String) it.next();
    		application = (DeployedAppInfo) deployedApps.get(appName);
    		if (application != null){
    		   if(application.getState() == 1){
    		       try{
					 adminDeployService.unregisterApplicationMBean(appName);
                     stopApplication(appName);
    		       }catch(Throwable th){
    		           logger.debug("Unable to stop application [{0}] in group [{1}]", appName, applicationGroup);	
    		       }
    		       _startApplication(appName, props, listener);
    		       try{
					 adminDeployService.registerApplicationMBean(appName, true);    		           
    		       }catch(AdminException e){
    		           logger.debug("Unable to start application [{0}] in group [{1}]", appName, applicationGroup, e);	    		           
    		       }
    		   }	
    		}else {
    		   logger.debug("Cannot find application for app group:"+appName);
    		   logger.debug(" Please remove entry from configuration");
    		}
    	}
    }
     
	private void registerDeployAdmin() throws AdminException {
		try {	 
		   // Nodes in a cluster get the clustered admin service; any error becomes AdminException,
		   // which start wraps.
		   if(!serviceContext.getKernel().getNodeInfo().isCluster()) {
			   adminDeployService = new AdminDeployService(this);	
		   } else {
			   adminDeployService = new ClusteredAdminDeployService(this);
		   }
		   MBeanServerAgent mbs = serviceContext.getMBeanServerAgent();
		   adminDeployService.setAgent(mbs);
		   MBeanServer server = mbs.getMBeanServer();
		   adminDeployService.setMBeanServer(server);
		   // generate name for deploy service mbean
		   rootObjName = mbs.generateObjectName(serviceContext.getKernel().getRootMBeanObjectName(),adminDeployService);
		   server.registerMBean(adminDeployService,rootObjName);		   
		   adminDeployService.setObjectName(rootObjName);
		} catch (Exception ex) {
	        throw new AdminException("Could  not register deploy service m bean :");
		}
	}

	public List getDeployedAppDirs() {
		List archives = new ArrayList();
		Set allApps = appObjects.keySet();
		for (Iterator it = allApps.iterator(); it.hasNext();) {
			String appName = (String) it.next();
			// Each application not listed by ApplicationNames and not of deployed type 7
			// contributes an EJB archive for <archives>/<name> and a WEB archive per WAR.
			if (ApplicationNames.getAppNames().contains(appName))
				continue;
			String appDir = getArchiveDir() + File.separator + appName;
			ApplicationObject applicationObject = (ApplicationObject) appObjects.get(appName);
			DefaultDeployModule module = (DefaultDeployModule) applicationObject.getDeployModule();
			String vhost = module.getVirtualHost();
			int appType = applicationObject.getDeployedAppType();
			if (appType == 7)
				continue;
			archives.add(new DirArchive(appDir,
										"EJB",
										serviceContext.getKernel()));

			WARMetaInfo warMetaInfo[] = applicationObject.getWARMetaInfo();
			if (warMetaInfo != null) {
				for (int k = 0; k < warMetaInfo.length; k++) {
					WARMetaInfo o = warMetaInfo[k];
					String publicDocRoot = null;
					try {
						// The WAR location is the virtual host's public doc root plus the context
						// root, or <archives>/public_html/<context root> when the web container
						// cannot be asked.
						publicDocRoot = ((WebService) serviceContext.getService("WebContainer")).getPublicDocRootForVHost(vhost) + File.separator + o.getContextRoot();
					} catch (Exception e) {
						publicDocRoot = archiveDir + File.separator + PUBLIC_DOCROOT + File.separator + o.getContextRoot();
					}

					archives.add(new DirArchive(publicDocRoot,
														   "WEB",
														   serviceContext.getKernel()));
				}
			}
		}
		return archives;
	}

	/**
	 * Will get events from all services, decides on
	 * event of AllServices / WebContainer.
	 * Will initialize all apps
	 */
	public void serviceEvent(String serviceName, int event) {
		// AllServices event 1 loads stored applications, initialises the admin service, runs
		// post-start hooks and starts the auto deployer on the loaded objects; event 3 stops all
		// applications only outside a cluster.
		if(serviceName.equals("AllServices")) {
			if(event == 1) {
				initApplications();
				adminDeployService.init();
				startupHookDelegate.delegatePostAutoStartAppsStart();
				autoDeployer.start(appObjects.values());
			}
			if(event == 3 && 
				!serviceContext.getKernel().getNodeInfo().isCluster())
				stopAllApps();
		}
		
		// WebContainer event 1 loads only names listed by ApplicationNames, the set
		// initApplications skips.
		if(serviceName.equals("WebContainer")) {
			if(event == 1) {
				File dir = new File(archiveDir);		
				File[] apps = dir.listFiles(Util.getAppFilter());
		    	for(int i=0;i<apps.length;i++){
		    		String appName = apps[i].getName();
		    		if(ApplicationNames.getAppNames().contains(appName)) {
		    			File appDir = Util.getLatestVersionDir(appName, archiveDir);
	                   if (appDir == null) {
	            		  logger.logMessage("DEPLOY0300", appName);
	                   } else {
		    			  initApplication(appName, appDir, new Properties());
	                   }	    			
		    		}
		    	}   
			}
		}
	}
	
	public void unregisterDefaultContextApplication(String appName, Properties props) {
		boolean isDefaultContext = false;
		ApplicationObject appObject = (ApplicationObject)appObjects.get(appName);
        
        // Deployed type 7 objects are left alone; for others, the caller has already checked that
        // WAR metadata exists.
        if(appObject.getDeployedAppType() == 7)
			return;
        
        String vhost = ((DefaultDeployModule) appObject.getDeployModule()).getVirtualHost();
		WARMetaInfo[] wMInfos = appObject.getWARMetaInfo();
		for(int i=0; i < wMInfos.length; i++) {
			if(HandlerUtil.isDefaultContext(wMInfos[i].getContextRoot())) {
				isDefaultContext = true;
			}
		}
		
		// When this application has a default-context WAR, every other application with a
		// default-context WAR on the same virtual host is dropped from both maps and its MBean
		// unregistered; their files stay on disk.
		if(isDefaultContext) {
			for(Iterator iter = appObjects.keySet().iterator(); iter.hasNext();) {
				String tempAppName = (String)iter.next();
				if(!appName.equals(tempAppName)) {
					appObject = (ApplicationObject)appObjects.get(tempAppName);
					WARMetaInfo[] tempMetaInfos = appObject.getWARMetaInfo();
					if(tempMetaInfos != null) {
						for(int i=0; i<tempMetaInfos.length; i++) {
							if(HandlerUtil.isDefaultContext(tempMetaInfos[i]
								.getContextRoot())) {
								if(((DefaultDeployModule)
									appObject.getDeployModule()).getVirtualHost()
									.equals(vhost)) {	
									iter.remove();								
									deployedApps.remove(tempAppName);
									adminDeployService.unregisterApplicationMBean(tempAppName);
								}
							}
						}
					}					
				}
			}
		}
	}
	
	public boolean isPartOfDeploy() {
		// An unset flag reads as false.
		Boolean ispartOfDep = (Boolean)isPartOfDeploy.get();
		if(ispartOfDep != null)
			return ispartOfDep.booleanValue();
		else 
			return false;
	}
	
	public boolean hasStoppedBefore(String appName) {
		// Only state 3 counts; unknown names return false.
		DeployedAppInfo app = (DeployedAppInfo)deployedApps.get(appName);
		if(app != null) {
		   if(app.getState() == 3)
			 return true;
		   else
			 return false;	 
		} else 
			return false;	
	}
    
    private boolean enableDynamicProxies(String appName){
       // The application's own enableProxies value of true in any case decides at once.
       String enableProxies =
            ((DefaultDeployModule)getApplicationObject(appName).getDeployModule()).getEnableProxies();
       if(enableProxies != null && enableProxies.equalsIgnoreCase("true")) 
          return true;
       // Any other non-null value defers to the group: a member with true, or a member with no
       // setting while EJB proxies are on in configuration, makes the result true.
       if(enableProxies != null){
       	Set appsInGroup = getGrpForApp(appName).getApplications();
       	for(Iterator iter = appsInGroup.iterator(); iter.hasNext();){
       		String appInGroup = (String)iter.next();
       		if(!appInGroup.equals(appName)){
       		   ApplicationObject groupAppObject = getApplicationObject(appInGroup);
       		   if(groupAppObject == null)
       		      continue;
       		   enableProxies = ((DefaultDeployModule)groupAppObject.getDeployModule()).getEnableProxies();
       		   if(enableProxies != null && enableProxies.equalsIgnoreCase("true"))
       		      return true;
       		   if(enableProxies == null && applicationConfig.enableProxiesForEJB()) 
       		   	  return true;   
       		}   
        }
       return false;
     }
      // With no setting of its own, the configuration's EJB proxy switch decides.
      if(enableProxies == null && applicationConfig.enableProxiesForEJB())
       return true;   
     return false;
    }    
    
    //--------------------- admin interface --------------//
    
    public boolean enableProxiesForEJB(){
    	return applicationConfig.enableProxiesForEJB();
    }

    public boolean getRetainFilesOnDeployFailure(){
    	return applicationConfig.retainFilesOnFailedDeployment();
    }
    
    public boolean getRetainGeneratedFiles(){
    	return applicationConfig.retainGenJavaFiles();    
    }
    
    
    public Properties getValidationProperties(){
    	return applicationConfig.getValidationConfiguration().getValidationProperties();
    }
    
    /**
     * These setters write through to the application configuration, which may refuse with
     * ConfigException.
     */
    public void setRetainFilesOnDeployFailure(boolean value) throws ConfigException{
    	applicationConfig.setRetainFilesOnFailedDeployment(value);
    }

    public void setRetainGeneratedFiles(boolean value) throws ConfigException{
    	applicationConfig.setRetainGenJavaFiles(value);
    }
    
    public void setValidationProperties(Properties props) throws ConfigException{
    	applicationConfig.getValidationConfiguration().setValidationProperties(props);
    }
    
}
