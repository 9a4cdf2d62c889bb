package com.melnotec.j2ee.deploy;

import com.melnotec.j2ee.deploy.config.ApplicationHookConfigData;
import com.melnotec.services.j2ee.spi.ApplicationObject;
import com.melnotec.services.j2ee.spi.ApplicationStateListener;
import com.melnotec.services.j2ee.spi.DeployService;
import com.melnotec.services.j2ee.spi.WARMetaInfo;
import com.melnotec.util.loader.ProtonURLClassLoader;
import com.melnotec.util.messages.PLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls an application's ApplicationStateListener hook on prepare, start, stop and remove. The
 * call runs on the caller's thread, or on a daemon thread when the application is flagged async.
 * One hook instance is kept per application.
 */
public class ApplicationHookDelegate {
	
	private ApplicationHookConfigData configData;
	
	private DeployService deployService;
	
	private Map appNameVsClassName;
	
	/**
	 * Synchronized because async daemon threads read and remove entries while deploy calls run.
	 */
	private Map appNameVsLoadedClasses = Collections.synchronizedMap(new HashMap());
	
	private Map appNameVsIsAsync;
	
	/**
	 * Action codes passed to ApplicationHookDaemon. They must stay distinct because run() switches
	 * on them.
	 */
	private static final int START = 1;
	private static final int STOP = 2;
	private static final int PREPARE = 3;
	private static final int REMOVE = 4;
	
	
	private PLogger logger = PLogger.getLogger(this.getClass().getName());
	

	public ApplicationHookDelegate(ApplicationHookConfigData configData, 
		DeployService deployService) {
		
		this.configData = configData;
		this.deployService = deployService;
		
		//Initialize the maps of application vs hook class name
		//and application vs async flag
		initialize();
	}

	
	private void initialize() {
		this.appNameVsClassName = configData.getAppNameVsClassName();
		this.appNameVsIsAsync = configData.getAppNameVsIsAsync();
	}
	
	
	public void delegatePrepare(String appName) {
		if(!(appNameVsClassName.containsKey(appName))) {
			return;
		}
		
		// The cached instance is dropped first, so every prepare loads the hook afresh through the
		// application's current class loaders. Start and stop reuse whatever is cached.
		appNameVsLoadedClasses.remove(appName);
		initHookClass(appName);
		
		if(!(appNameVsLoadedClasses.containsKey(appName))) {
			//The application hooks could not be initalized. 
			return;
		}
		
		// The async flag is true only when the configured string is "true" in any case. A missing
		// or other value means a synchronous call.
		Boolean isAsync = new Boolean((String)appNameVsIsAsync.get(appName));

		if(isAsync.booleanValue()) {
			new ApplicationHookDaemon(this, appName, PREPARE);
		} else {
			//Sync call to the application hook
			ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
			
			// The retry methods replace the context class loader, so the caller's loader is saved
			// and put back here.
			try {
				retryPrepareCalls(appName);
			} finally {
				//Just restore the previous context classloader;  
				//No need to validate for errors
				Thread.currentThread().setContextClassLoader(contextClassLoader);
			}
		}

	}
	
	private void initHookClass(String appName) {
		if(!appNameVsLoadedClasses.containsKey(appName))
			retryClassLoaders(appName);
	}


	public void delegateStart(String appName) {
		
		if(!(appNameVsClassName.containsKey(appName))) {
			return;
		}
		
		initHookClass(appName);
		
		if(!(appNameVsLoadedClasses.containsKey(appName))) {
			//The application hooks could not be initalized. 
			return;
		}
		
		Boolean isAsync = new Boolean((String)appNameVsIsAsync.get(appName));

		if(isAsync.booleanValue()) {
			new ApplicationHookDaemon(this, appName, START);
		} else {
			//Sync call to the application hook
			ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
			
			try {
				retryStartCalls(appName);
			} finally {
				//Just restore the previous context classloader;  
				//No need to validate for errors
				Thread.currentThread().setContextClassLoader(contextClassLoader);
			}
		}
	}

	public void delegateStop(String appName) {
		
		if(!(appNameVsClassName.containsKey(appName))) {
			return;
		}
		
		initHookClass(appName);
		
		if(!(appNameVsLoadedClasses.containsKey(appName))) {
			//The application hooks could not be initalized. 
			return;
		}
		
		Boolean isAsync = new Boolean((String)appNameVsIsAsync.get(appName));

		if(isAsync.booleanValue()) {
			new ApplicationHookDaemon(this, appName, STOP);
		} else {
			//Sync call to the application hook
			ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
			
			try {
				retryStopCalls(appName);
			} finally {
				//Just restore the previous context classloader;  
				//No need to validate for errors
				Thread.currentThread().setContextClassLoader(contextClassLoader);
			}
		}
	}
	
	
	public void delegateRemove(String appName) {
		
		// Only applications whose hook was loaded get a remove call. The instance leaves the
		// cache, so a later start loads it again.
		if(!(appNameVsLoadedClasses.containsKey(appName))) {
			//No hook class has been loaded for this application.
			return;	
		}

		Boolean isAsync = new Boolean((String)appNameVsIsAsync.get(appName));

		
		if(isAsync.booleanValue()) {
			
			new ApplicationHookDaemon(this, appName, REMOVE);
			
		} else {
			try {
				ApplicationStateListener appStateListener = (ApplicationStateListener) appNameVsLoadedClasses.remove(appName);
				appStateListener.applicationRemoved();
				
			} catch (Exception e) {
				logger.logMessage("DEPLOY00011",("remove() : "+e.getMessage()), e);
			}
		}

	}

	
	private void setApplicationClassLoader(String appName) {
		ApplicationObject appObject = deployService.getApplicationObject(appName);
		ProtonURLClassLoader classLoader = appObject.getClassLoaderInfo().getClassLoader();
		
		Thread.currentThread().setContextClassLoader(classLoader);
	}

	

	//Tries the EAR classloader first, then the classloader of each WAR module.
	private boolean retryClassLoaders(String appName) {
		boolean classLoadingSuccess = false;
		Throwable throwable = null;

		// A null or empty class name counts as a failure and is logged. The hook needs a public
		// no-arg constructor. The EAR loader is tried first; failing that, the first WAR loader
		// that both loads and instantiates the class wins, and only the last error is logged.
		String className = (String)appNameVsClassName.get(appName);

		if(className != null && !className.equals("")) {

			ApplicationObject appObject = deployService.getApplicationObject(appName);
			ClassLoader classLoader = appObject.getClassLoaderInfo().getClassLoader();

			Class clazz = null;
			Object classObject = null;


			try {
				//If the class is found in EAR ClassLoader then it is all or nothing for the entire APP
				clazz = classLoader.loadClass(className);

				classObject = clazz.newInstance();
				appNameVsLoadedClasses.put(appName, classObject);

				classLoadingSuccess=true;
				return classLoadingSuccess;	
			} catch (Throwable t) {
				throwable = t;
				WARMetaInfo[] modules = appObject.getWARMetaInfo();

				if(modules != null) {
					for (int i=0; i < modules.length; i++) {
						classLoader = modules[i].getClassLoader();

						try {
							clazz = classLoader.loadClass(className);

							classObject = clazz.newInstance();
							appNameVsLoadedClasses.put(appName, classObject);

							classLoadingSuccess = true;

							break;
						} catch (Throwable th) {
							throwable = th;
						}
					}
				} 
			} 
		}

		if(classLoadingSuccess == false) {
			logger.logMessage("DEPLOY00010",("Error in initializing:"+className),throwable);
		}

		return classLoadingSuccess;
	}
	
	
	//Tries the EAR classloader first, then the classloader of each WAR module.
	private boolean retryStartCalls(String appName) {
		boolean success = false;
		Throwable throwable = null;
        ProtonURLClassLoader classLoader = null;

		ApplicationObject appObject = deployService.getApplicationObject(appName);


		// The cached instance is called first under the EAR loader. If it throws, it is called
		// again under each WAR loader until one call succeeds, so a hook that fails partway can
		// run several times. The context loader is left changed, and callers restore it.
		try {
			//If the class is found in EAR ClassLoader then it is all or nothing for the entire APP
			classLoader = appObject.getClassLoaderInfo().getClassLoader();
			Thread.currentThread().setContextClassLoader(classLoader);

			ApplicationStateListener appStateListener = (ApplicationStateListener) appNameVsLoadedClasses.get(appName);
				
			appStateListener.applicationStarted();
			success=true;

			return success;
		} catch (Throwable t) {
			throwable = t;

			
			WARMetaInfo[] modules = appObject.getWARMetaInfo();

			if(modules != null) {
				for (int i=0; i < modules.length; i++) {
					classLoader = modules[i].getClassLoader();

					try {
						Thread.currentThread().setContextClassLoader(classLoader);

						ApplicationStateListener appStateListener = (ApplicationStateListener) appNameVsLoadedClasses.get(appName);
						appStateListener.applicationStarted();
						success=true;

						break;
					} catch (Throwable th) {
						throwable = th;
					}
				}
			} 
		} 

		if(success == false) {
			logger.logMessage("DEPLOY00011",("start() : "+throwable.getMessage()), throwable);
		}

		return success;
	}
	
	//Tries the EAR classloader first, then the classloader of each WAR module.
	private boolean retryPrepareCalls(String appName) {
		boolean success = false;
		Throwable throwable = null;
		ProtonURLClassLoader classLoader = null;

		ApplicationObject appObject = deployService.getApplicationObject(appName);


		// Same retry order as retryStartCalls: the EAR loader first, then each WAR loader.
		try {
			//If the class is found in EAR ClassLoader then it is all or nothing for the entire APP
			classLoader = appObject.getClassLoaderInfo().getClassLoader();
			Thread.currentThread().setContextClassLoader(classLoader);

			ApplicationStateListener appStateListener = (ApplicationStateListener) appNameVsLoadedClasses.get(appName);
				
			appStateListener.applicationPrepared();
			success=true;
			return success;
		} catch (Throwable t) {
			throwable = t;
			WARMetaInfo[] modules = appObject.getWARMetaInfo();

			if(modules != null) {
				for (int i=0; i < modules.length; i++) {
					classLoader = modules[i].getClassLoader();

					try {
						Thread.currentThread().setContextClassLoader(classLoader);

						ApplicationStateListener appStateListener = (ApplicationStateListener) appNameVsLoadedClasses.get(appName);
						appStateListener.applicationPrepared();
						success=true;

						break;
					} catch (Throwable th) {
						throwable = th;
					}
				}
			} 
		} 

		if(success == false) {
			logger.logMessage("DEPLOY00011",("prepare() : "+throwable.getMessage()), throwable);
		}

		return success;
	}
	
	//Tries the EAR classloader first, then the classloader of each WAR module.
	private boolean retryStopCalls(String appName) {
		boolean success = false;
		Throwable throwable = null;
		ProtonURLClassLoader classLoader = null;

		ApplicationObject appObject = deployService.getApplicationObject(appName);


		try {
			// An async stop can run after undeployment, when the application object is gone. The
			// call then gives up with a hint to use a synchronous hook.
			if(appObject == null) {
				logger.logMessage("DEPLOY00011",("stop() : Application has already been undeployed " +
						"- Please use a synchronous application hook"));
				return false;
			}
			//If the class is found in EAR ClassLoader then it is all or nothing for the entire APP
			classLoader = appObject.getClassLoaderInfo().getClassLoader();
			Thread.currentThread().setContextClassLoader(classLoader);

			ApplicationStateListener appStateListener = (ApplicationStateListener) appNameVsLoadedClasses.get(appName);
			appStateListener.applicationStopped();
			success=true;
			return success;
		} catch (Throwable t) {
			throwable = t;
			
			if(appObject == null) {
				logger.logMessage("DEPLOY00011",("stop() : Application has already been undeployed " +
						"- Please use a synchronous application hook"));
				return false;
			}
			
			WARMetaInfo[] modules = appObject.getWARMetaInfo();

			if(modules != null) {
				for (int i=0; i < modules.length; i++) {
					classLoader = modules[i].getClassLoader();

					try {
						Thread.currentThread().setContextClassLoader(classLoader);

						ApplicationStateListener appStateListener = (ApplicationStateListener) appNameVsLoadedClasses.get(appName);
						appStateListener.applicationStopped();
						success=true;

						break;
					} catch (Throwable th) {
						throwable = th;
					}
				}
			} 
		} 

		if(success == false) {
			logger.logMessage("DEPLOY00011",("stop() : "+throwable.getMessage()), throwable);
		}


		return success;
	}
	
	
	/**
	 * Runs one hook action on its own thread. It is marked daemon so a pending hook never keeps
	 * the JVM alive, and the constructor starts the thread itself, so creating one is enough.
	 */
	private static class ApplicationHookDaemon extends Thread {

		
		private String appName;
		private int action;
		
		private final ApplicationHookDelegate owner;
		
		public ApplicationHookDaemon(ApplicationHookDelegate owner, String appName, int action) {
			
			this.owner = owner;
			
			this.appName = appName;
			this.action = action;

			this.setDaemon(true);
			
			this.start();
		}
		
		public void run() {
			// Saved so the loader set by the retry methods is put back when the action ends.
			ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();

			switch (action) {
				case START:
					try {
						owner.retryStartCalls(appName);
					} finally {
						//Just restore the previous context classloader;  
						//No need to validate for errors
						Thread.currentThread().setContextClassLoader(contextClassLoader);
					}
					break;
				case PREPARE:
					try {
						owner.retryPrepareCalls(appName);
					} finally {
						//Just restore the previous context classloader;  
						//No need to validate for errors
						Thread.currentThread().setContextClassLoader(contextClassLoader);
					}
					break;
				case STOP:
					try {
						owner.retryStopCalls(appName);
					} finally {
						//Just restore the previous context classloader;  
						//No need to validate for errors
						Thread.currentThread().setContextClassLoader(contextClassLoader);
					}
					break;
				case REMOVE:
					try {
						// Remove sets no class loader and runs under the loader the thread
						// inherited from its creator.
						ApplicationStateListener appStateListener = (ApplicationStateListener) owner.appNameVsLoadedClasses.remove(appName);
						appStateListener.applicationRemoved();
						
					} catch (Exception e) {
						owner.logger.logMessage("DEPLOY00011",("remove() : "+e.getMessage()), e);
					} finally {
						Thread.currentThread().setContextClassLoader(contextClassLoader);
					}
					break;
				default:
					break;
			}
			
		}
		
	}
}
