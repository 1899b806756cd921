/*
 * Drives one monitoring agent through start, restart and shutdown. initialize resolves the
 * application and metadata, then startAgent builds the services in a fixed order, wires window
 * hooks and listeners, registers config subscribers with lifecycleRegistry and runs the startup
 * config loader; a start on a running agent only renews the session. The inner ServiceResolver
 * hands these services out by integer id, reading the fields at call time, and ProcessorFactory
 * builds the config loaders. Shutdown runs on request, when a config turns monitorSession off, on
 * a startup error or on a security callback; it detaches listeners and clears fields, deferring
 * the last detach until the event queue is dispatched. Subclasses supply the event queue, the
 * capture pipeline and extra hooks.
 */
package agent;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import agent.transport.AgentConfig;
import agent.transport.ConfigFetcher;
import agent.transport.EventBatcher;
import agent.transport.EventDispatchTask;
import agent.transport.EventService;
import agent.transport.HandlerRegistry;
import agent.transport.MetadataStore;
import agent.transport.SdkHelper;
import agent.transport.ServiceHandler;
import agent.transport.ServiceMetadataStore;
import agent.transport.Task;
import app.agent.AppContextHolder;
import app.agent.OutOfMemoryHandler;
import app.agent.SafeSessionListener;
import app.agent.SessionConfig;
import app.agent.SessionInfo;
import app.agent.SessionStartHandler;
import app.agent.SessionStarter;
import app.capture.ViewTreeCapture;
import app.config.ChallengeKeyProvider;
import app.config.Config;
import app.config.ConfigSubscriber;
import app.config.EncryptedConfiguration;
import app.config.FeatureCapabilities;
import app.config.MapConfiguration;
import app.config.RecordPolicy;
import app.config.SessionConfigManager;
import app.device.DeviceInfoProvider;
import app.device.DomInfoProvider;
import app.deviceinfo.DeviceInfo;
import app.element.ElementTracker;
import app.element.ElementTrackerFactory;
import app.errors.EventError;
import app.event.BatchSizePolicy;
import app.event.EventManager;
import app.event.EventTypes;
import app.event.MetricsCache;
import app.event.SessionListener;
import app.event.SessionSynchronizer;
import app.events.AppContext;
import app.events.AppContextImpl;
import app.events.BatchSource;
import app.events.EventRepository;
import app.events.FatalCrashHandler;
import app.exceptions.AgentException;
import app.hooks.HookCallbacks;
import app.locale.BatteryMonitor;
import app.locale.ConfigPreferences;
import app.locale.PermissionRegistry;
import app.locale.PixelCopier;
import logging.Logger;
import logging.LoggerFactory;
import app.recording.EventRecorder;
import app.monitor.ActivityLifecycleDispatcher;
import app.monitor.ActivityLifecycleListener;
import app.monitor.ActivityStopListener;
import app.monitor.AgentCallbacks;
import app.monitor.CountProvider;
import app.monitor.CrashHandler;
import app.monitor.CrashReporter;
import app.monitor.ErrorListener;
import app.monitor.EventListener;
import app.monitor.MaskingManager;
import app.monitor.LightModeController;
import app.monitor.ListenerRegistry;
import app.monitor.MaskPropertyBuilder;
import app.monitor.MonitorLifecycle;
import app.monitor.OrientationDispatcher;
import app.monitor.SenderListener;
import app.monitor.ServiceLoader;
import app.monitor.StartupConfigLoader;
import app.monitor.UpdateConfigLoader;
import app.monitor.ViewPropertyHelper;
import app.monitor.ViewTracker;
import app.monitor.WeakListenerHolder;
import app.monitor.WindowEventListener;
import app.monitor.WindowMonitor;
import app.navigation.PermissionChecker;
import app.navigation.PermissionCheckerFactory;
import app.navigation.ServiceLocator;
import app.navigation.ViewElementFactory;
import app.navigation.ViewStackManager;
import network.HttpClient;
import app.payload.UrlHookManager;
import app.recording.RecorderFactory;
import app.reports.ReportStoreFactory;
import app.scheduler.ScheduledTaskManager;
import app.scheduler.TaskScheduler;
import app.scheduler.UiThreadExecutor;
import app.scheduler.UiThreadExecutorImpl;
import traversal.TraversalConfig;
import app.sessionhooks.SessionHook;
import app.config.AppSettings;
import app.metrics.AppBackgroundListener;
import app.metrics.DeviceStateChecker;
import app.metrics.PageMetricsTracker;
import app.metrics.ReferrerTracker;
import app.metrics.ScreenNameTracker;
import app.viewadapter.ViewAdapterProvider;
import app.viewadapter.ViewAdapterRegistry;
import masking.NodeCollector;
import masking.Stages;
import window.hook.HookConfig;
import window.hook.ViewChecker;
import window.hook.WindowHookManager;
import window.hook.WindowManagerReflector;

/**
 * Implements ErrorListener, Task and EventListener, so ProcessorFactory.build(boolean) can add the
 * agent itself as a loader listener; onError and execute both end in shutdown.
 */
public abstract class AbstractAgent implements ErrorListener,Task,EventListener{
    public static final Logger logger=LoggerFactory.getLogger(AbstractAgent.class);


    public final Logger sessionLogger;
    /**
     * Listeners told of agent start and stop. It is a set, so adding one listener twice keeps a
     * single entry.
     */
    public final Set<MonitorLifecycle> lifecycleListeners;
    /**
     * Created once per agent and kept across stop and start. registerComponents and
     * unregisterComponents add and remove its config subscribers on each start and stop.
     */
    public final SessionConfigManager lifecycleRegistry;
    public final FeatureCapabilities attributes;
    /**
     * Assigned in startAgent from AgentConfig.create. Several methods cast it back to AgentConfig
     * to start a session, set the device id or add tokens.
     */
    public EventService.SessionState sessionState;
    public final SafeSessionListener sessionCallbacks;
    /**
     * Session id source shared by the whole agent. It is reset at each full start, on the excluded
     * path and in restartSession.
     */
    public final DomInfoProvider sessionIdGenerator;
    public BatchSource eventQueue;
    public ConfigFetcher configFetcher;
    /**
     * Built per start after configFetcher. stopAgent attaches the deferred stop listener to it,
     * and release sets it to null.
     */
    public EventDispatchTask dispatchTask;
    /** The last stop, until the queue it waits for is dispatched. */
    public final AtomicReference<EventDispatchTask.DispatchListener> pendingStop = new AtomicReference<>();
    public EventBatcher eventBatcher;

    public AgentCallbacks windowMonitor;
    public ViewTreeCapture viewTreeCapture;
    public BatteryMonitor batteryMonitor;
    public AppContext stateHolder;
    public ServiceLocator serviceProvider;
    public TaskScheduler taskScheduler;
    public ScreenNameTracker screenNameTracker;
    public MetricsCache metricsCache;
    public ViewAdapterRegistry viewAdapterRegistry;
    public ViewStackManager viewStackManager;
    public PermissionChecker permissionChecker;
    public MetadataStore configuration;
    public PageMetricsTracker pageMetricsTracker;
    public EventService eventService;
    public DeviceStateChecker deviceStateChecker;
    public OrientationDispatcher componentCallbacks;
    public ViewPropertyHelper environment;
    public EventTypes eventProcessor;
    public EventRecorder eventRecorder;
    public EventRepository eventRepository;
    public CrashHandler crashHandler;
    public Stages screenCapture;
    public AppBackgroundListener appBackgroundListener;
    public RecordPolicy recordPolicy;
    public EncryptedConfiguration encryptedConfiguration;
    public final UrlHookManager urlHookManager;
    public CrashReporter crashReporter;
    public ReferrerTracker referrerTracker; 	
    public  final WebViewBridge webViewBridge;
    public UiThreadExecutor uiThreadExecutor;
    public MaskPropertyBuilder configLoaderFactory;
    /**
     * Set in initialize and cleared by release, so getApplication() returns null after shutdown
     * until the next initialize.
     */
    public Application application;
    public WindowManagerReflector windowManagerReflector;
    public ElementTracker elementTracker;
    public ActivityLifecycleDispatcher activityTracker;
    
	public final WeakListenerHolder sessionListenerHolder;
	/**
	 * Walked by validateView. startAgent adds webViewBridge and windowMonitor, and shutdown
	 * removes only windowMonitor.
	 */
	public final Set<ViewTracker> viewFilters = Collections.synchronizedSet(new HashSet<ViewTracker>());
    /**
     * Set true only at the end of a full startAgent and false at the end of shutdown. The excluded
     * path leaves it false.
     */
    public boolean started;
    public final ListenerRegistry listenerRegistry;
    public boolean sessionExcluded;
    public SessionInfo sessionInfo;
    public SessionConfig sessionConfig;
    /**
     * Fixed at construction. DefaultAgent passes 2.
     */
    public final int agentType;
	public boolean isReactNative;
	public boolean reactSDKFound;
	public final CountProvider sessionStateProvider;
	public final SessionListener sessionSynchronizer;
	
	
	/**
	 * Builds only the parts that live as long as the agent object. These final fields survive
	 * shutdown and are reused by every later start, while startAgent builds the rest anew.
	 */
	public AbstractAgent(int agentType){
    	this.agentType = agentType;
        attributes = new FeatureCapabilities();
        lifecycleRegistry = new SessionConfigManager();
        lifecycleListeners = Collections.synchronizedSet(new HashSet<MonitorLifecycle>());
        sessionLogger = LoggerFactory.createSessionLogger();
		sessionCallbacks = new SafeSessionListener();
		sessionIdGenerator=new DomInfoProvider();
        urlHookManager = new UrlHookManager(AppSettings.getInstance());
        webViewBridge=new WebViewBridge();
        listenerRegistry=new ListenerRegistry();
        encryptedConfiguration=EncryptedConfiguration.getInstance();
        sessionSynchronizer=new SessionSynchronizer();
        // sessionSynchronizer and sessionStateProvider are the same SessionSynchronizer object, seen through two
        // interfaces.
        sessionStateProvider=(CountProvider) sessionSynchronizer;
        sessionListenerHolder=new WeakListenerHolder();
	}
	
	/**
	 * Subclass hook. DefaultAgent leaves it empty.
	 */
	public abstract void configure(StartupSettings source);
   
	
	public void optIn(Context context) {
		// Only stores optOut=false in preferences. A running agent is not affected, and nothing is
		// started here.
		ConfigPreferences preferences = new ConfigPreferences(context);
		preferences.putBoolean("optOut", false);
		logger.log('d',"The user has opted in for session monitoring");
	 }
	
	
	
	public void optOut(Context context) {
		ConfigPreferences preferences = new ConfigPreferences(context);
		// The flag is stored even when the agent is not started. Stopping, clearing stored reports
		// and the bridge update happen only for a started agent, and a failure in any of them is
		// logged, not thrown.
		preferences.putBoolean("optOut", true);
		
		logger.log('d',"The user has opted out from session monitoring");
		if (started) {
			try {
				shutdown();
				ReportStoreFactory reportsFactory = new ReportStoreFactory(context);
				reportsFactory.createStore().clearAll();
		        HashMap<String, Object> config = new HashMap<>();
				config.put("monitorSession", Boolean.FALSE);
		        // A config carrying monitorSession=false is pushed to webViewBridge. It has
		        // already left the registry listeners in unregisterComponents, so it gets this
		        // config directly.
		        MapConfiguration configuration = new MapConfiguration(config, 2);
				webViewBridge.applyConfig(configuration);
				
			} catch (Throwable t) {
				logger.logException('e',"Failed stopping session for opt out user", t);
			}
		}
	}
	
	/**
	 * Called when start is requested again on an already started agent. A new session id is
	 * generated and installed in sessionState before the watcher is reset and a new snapshot is
	 * captured, so both of those see the new id.
	 */
	public void restartSession(boolean replayActiveScreen) {
		sessionIdGenerator.reset();
		String sessionString = sessionIdGenerator.getSessionId();
		((AgentConfig) sessionState).startSession(sessionString);
		dispatchTask.reset();
		logger.log('w',
			 "Observa is already initialized, resetting session after continues call to start api, new session %s", sessionString);
		
		// The flag becomes the loader's delay argument in ProcessorFactory.build(boolean).
		// startAgent passes true here through restartSession(true).
		configLoaderFactory.build(replayActiveScreen).execute();
		logger.log('d',"Restarted session with fetchConfiguration: %s", replayActiveScreen);
		
		// Events held for the previous session are cleared and device info is reset after the new
		// loader has been started.
		eventRepository.clearEvents();
		DeviceInfoProvider.reset(getApplication());
	    crashHandler.uninstall();
		crashHandler.install();
	
	}
	
	public  void onSessionEvent(SessionHook sessionHook) {
		
	}
	
	public  void recordCustomValue(String key, int value) {
		// Forwards key and value unchanged. screenNameTracker exists only after a full start.
		screenNameTracker.scheduleStartScreen(key, value);

		 
	}
	
	public void addLifecycleListener(MonitorLifecycle listener) {
		lifecycleListeners.add(listener);
	}

	public void removeLifecycleListener(MonitorLifecycle listener) {
		lifecycleListeners.remove(listener);
	}
	
	public void setCapturing(boolean status) {
		// status goes as is to viewStackManager.setStopped. viewStackManager is set only by
		// startAgent.
		viewStackManager.setStopped(status);
		
	}
	
	public boolean isFeatureEnabled(int featureId) {
		 // The started check comes first, so sessionConfig, which is null until the first full
		 // start, is not read before then. After shutdown started is false, so the result is false
		 // even though sessionConfig is kept.
		 return isStarted() && sessionConfig.isReady(featureId);
		
	}
	
	public  boolean flush(FlushHandler.FlushCallback callback){
		// Flushes under the generator's current session id. eventQueue exists only between a full
		// start and release.
		return eventQueue.flush(sessionIdGenerator.getSessionId(), callback);
	}
	
	public Map getFeatureAttributes(int featureId) {
		// Null when the feature is off or the agent is not started. Otherwise the params
		// sessionConfig builds for that id are returned.
		if(!isFeatureEnabled(featureId)){
			return null;
		}
		return sessionConfig.buildParams(featureId);
	}

	public void addViewValidator(ViewTracker callback) {
		viewFilters.add(callback);
	}

	public void addSessionListener(SessionCallback sessionListener){
		sessionCallbacks.setCallback(sessionListener);
	}
	
	 /**
	  * configure() runs first so a subclass can adjust source before anything reads it. The build
	  * info is optional. sessionInfo is kept if an earlier call already set it.
	  */
	 public void initialize(StartupSettings source) throws EventError{
		configure(source);

	    if (source.getExtraSettings() != null) {
	      setBuildInfo(source.getExtraSettings());
	    }
	    
	    // The application is resolved from the given context on every call, including a repeated
	    // initialize.
	    application=  SessionStarter.resolveApplication(source.getContext());

	    if (this.sessionInfo == null) {
	      this.sessionInfo = new SessionInfo(getApplication(), SessionInfo.create(application, source.getErrorHandler()));
	    }

	    // prepare() runs before toMap(), so the metadata store is built from the prepared
	    // settings.
	    source.prepare();
	    // A new ServiceMetadataStore replaces configuration on every initialize, so isReactNative
	    // and the loader flags read later come from the latest settings.
	    this.configuration = new ServiceMetadataStore(getApplication(), sessionInfo.getInfo(), source.toMap(), this.attributes);
	    
	    // startAgent() needs application, sessionInfo and configuration, so it must stay after
	    // they are assigned.
	    startAgent();
	 }
    
  
	public final void setBuildInfo(Map buildInfo) {
		// Map keys 0, 1, 2, 3 and 4 go to buildId, buildVersion, buildNumber, buildEnv and
		// buildChannel, and key 5 goes to buildType. The values land in static fields of
		// ViewElementFactory, shared by every agent. A missing key stores null, and a non-String
		// value fails the cast.
		ViewElementFactory.buildId = (String) buildInfo.get(0);
		ViewElementFactory.buildVersion =(String) buildInfo.get(1);
		ViewElementFactory.buildType = (String) buildInfo.get(5);
		ViewElementFactory.buildNumber =(String) buildInfo.get(2);
		ViewElementFactory.buildEnv = (String) buildInfo.get(3);
		ViewElementFactory.buildChannel =(String) buildInfo.get(4);

	}

	  public String getReplayUrl()
	  {
	    if (!isStarted()) {
	      return null;
	    }

	    String sessionId = getSessionId();
	    String apiDomain = sessionConfig.getIntegrationDomain("crashlytics");
	    // Null when not started or when sessionConfig has no domain for that integration name.
	    // With domain D and session id S the result is
	    // D/integration_id:S/replay?timeframe=month_1.
	    return apiDomain != null ? String.format("%s/integration_id:%s/replay?timeframe=month_1", apiDomain, sessionId) : null;
	  
}

    public void validateView(View view) throws EventError {
		// Each tracker is offered the view until one accepts it. The first acceptance returns, and
		// later trackers are not tried. With no trackers, or none accepting, the EventError names
		// the view's class.
		boolean viewResult = false;
		for (ViewTracker vf : viewFilters) {
			viewResult = vf.tryTrackView(view);
			if(viewResult){
				return;
			}
		}
		
		if(!viewResult){
			throw new EventError("Unexpected view type %s", view.getClass());
		}

	}

	public final void startAgent() throws AgentException {
		// A start on a running agent only renews the session. A restart failure is logged, not
		// thrown, and startAgent returns at once.
		if (started) {
			try {
				restartSession(true);
			} catch (Exception e) {
				logger.logException('e',"Exception when restarting session", e);
			}
			return;
		}else{
			// A stop whose queue is still being dispatched ends now, or it would end this start's
			// listeners.
			EventDispatchTask.DispatchListener stop = pendingStop.get();
			if (stop != null) {
				stop.onDispatched();
			}
			
			// Calling equals on the literal makes a missing sdkType count as not React Native.
			isReactNative = "ReactNative".equals(configuration.getMetadata("sdkType")) ;
     		
			batteryMonitor = new BatteryMonitor(getApplication());
			metricsCache = new MetricsCache();
			AppContextHolder.setContext(getApplication());
			windowManagerReflector = new WindowManagerReflector();

			try {
				// SessionStarter decides whether this session is monitored. Only the exclusion
				// code is handled below. Any other AgentException leaves startAgent with nothing
				// built past this point.
				SessionStarter sessionStarter = new SessionStarter(getApplication(), sessionInfo, configuration);
				sessionStarter.start();
				
			} catch (AgentException e) {
				// error code 8: the session is excluded from monitoring
				if (e.getErrorCode() != SessionStarter.EXCLUDED) {
					throw e;
				}
				// On exclusion only a session id, a ServiceResolver and the web view bridge are
				// set up. started stays false, so isStarted, getSessionId and isFeatureEnabled
				// report an inactive agent.
				sessionIdGenerator.reset();
				serviceProvider = new ServiceResolver();
				webViewBridge.onAgentStarted(serviceProvider);
				addViewValidator(webViewBridge);
				
				sessionExcluded = true;
				
				HashMap<String, Object> config = new HashMap<String, Object>();
				config.put("monitorSession", Boolean.FALSE);
				sessionCallbacks.onSessionExcluded(e.getMessage(), config);
				return;

			}
				
			// Detaches any activity tracker and component callbacks held from an earlier start
			// before new ones are built.
			unregisterCallbacks();
			
			// A fresh session id is taken before sessionState is built from it below.
			sessionIdGenerator.reset();
			// create a layer to provide services  to sdk internal entities
			serviceProvider = new ServiceResolver();
			viewStackManager = ViewStackManager.getInstance();
			viewStackManager.setTransitioning(isReactNative);
			//setting worker queue
			taskScheduler = new ScheduledTaskManager();

			// The loaders this factory builds read configFetcher, crashHandler, permissionChecker
			// and other fields when they are built, not now.
			configLoaderFactory = new ProcessorFactory();

			// application state
			stateHolder = new AppContextImpl();
			pageMetricsTracker = new PageMetricsTracker(stateHolder);
			screenNameTracker = new ScreenNameTracker(stateHolder, viewStackManager, taskScheduler, isReactNative, configuration);
			
			// One OutOfMemoryHandler is shared by the UI thread executor and the EventManager
			// below.
			OutOfMemoryHandler outOfMemoryHandler = new OutOfMemoryHandler(stateHolder);
			
			uiThreadExecutor = new UiThreadExecutorImpl(outOfMemoryHandler);

			DeviceInfo deviceInfo = DeviceInfoProvider.getDeviceInfo(getApplication());
			deviceStateChecker = new DeviceStateChecker(batteryMonitor, deviceInfo, attributes);
			
			environment = new MaskingManager(getApplication(),TraversalConfig.getInstance().getViewTraverser());
			// sessionState takes the id from the reset above, and sessionConfig wraps it together
			// with the same generator.
			sessionState = AgentConfig.create(configuration, sessionIdGenerator.getSessionId());
			this.sessionConfig = new SessionConfig(sessionCallbacks, sessionState, sessionIdGenerator);
			
			eventRecorder = RecorderFactory.create();
			eventService = new ServiceHandler(getApplication(), sessionState, configuration, configLoaderFactory, viewStackManager, this);
			appBackgroundListener = new AppBackgroundListener(stateHolder);
			elementTracker = new ElementTracker(ElementTrackerFactory.create(), stateHolder, sessionIdGenerator);
			viewAdapterRegistry = new ViewAdapterRegistry(stateHolder, uiThreadExecutor, elementTracker, viewStackManager);
			
			crashReporter = new CrashReporter(stateHolder);
			crashHandler = new CrashHandler(crashReporter);
			recordPolicy = new RecordPolicy(deviceInfo);
			referrerTracker = new ReferrerTracker(deviceInfo);
			// Batch sizes start from the registry's config as it stands now. eventBatcher is also
			// registered as a config listener in registerComponents.
			eventBatcher=new EventBatcher(encryptedConfiguration,BatchSizePolicy.createFromConfig(lifecycleRegistry.getConfig()));
			
			viewTreeCapture = new ViewTreeCapture(serviceProvider);
			// createEventQueue() is called here because the subclass reads viewStackManager,
			// recordPolicy, taskScheduler, sessionState, configLoaderFactory and deviceStateChecker, all
			// assigned above.
			eventQueue = createEventQueue();
			// The checker is stored both in PermissionRegistry and in the field, and the startup
			// loader built later receives the field.
			PermissionRegistry.setChecker(permissionChecker = PermissionCheckerFactory.create(application));
			eventRepository = new EventRepository(stateHolder);
			// Wraps the subclass's createCapturer() pipeline. It runs after serviceProvider
			// exists, which DefaultAgent's version reads.
			screenCapture = new NodeCollector(createCapturer());
			// This one EventManager serves as eventProcessor and, through the casts below, as
			// window event listener, activity listener, stop listener and config subscriber.
			EventManager eventManager = new EventManager(eventQueue, screenCapture, taskScheduler, sessionIdGenerator, stateHolder,
	        viewStackManager, outOfMemoryHandler, new FatalCrashHandler(uiThreadExecutor, taskScheduler), screenNameTracker, serviceProvider, this);
			eventProcessor = eventManager;
			
			HookCallbacks windowHookCallbacks = new HookCallbacks(eventManager);
			// silent is the inverse of isReactNative and goes to ViewChecker.
			boolean silent = !isReactNative;
			// Fragment and AndroidX support default to true when the metadata lacks them.
			HookConfig hookConfig = new HookConfig(windowHookCallbacks, AppSettings.getInstance(), new ViewChecker(viewAdapterRegistry, silent),
					(Boolean) configuration.getMetadataOrDefault("isFragmentsSupported", Boolean.TRUE),
	        (Boolean) configuration.getMetadataOrDefault("isAndroidXSupported", Boolean.TRUE));
			viewStackManager.setHookConfig(hookConfig);
			
			 WindowHookManager windowHooks = new WindowHookManager();
			 
			windowMonitor = new WindowMonitor(viewStackManager,
		        hookConfig, windowManagerReflector, (WindowEventListener) eventProcessor, windowHooks, environment, stateHolder,
		        taskScheduler, new ViewElementFactory(AppSettings.getInstance(), serviceProvider), listenerRegistry);
			
			windowHooks.addActivityCallback(screenNameTracker);
			windowHooks.addActivityCallback(windowMonitor);
			windowHooks.addActivityCallback(((ActivityLifecycleListener)eventProcessor));
			
			//listen to window events
			windowHooks.addWindowCallback(windowMonitor);
			windowHooks.addWindowCallback((ActivityStopListener)eventProcessor);
			windowHooks.addWindowCallback(pageMetricsTracker);
			windowHooks.addRootViewListener(windowMonitor);
			
			// Background changes seen by viewStackManager reach the task scheduler and
			// appBackgroundListener.
			viewStackManager.addBackgroundListener((SenderListener) taskScheduler);
			viewStackManager.addBackgroundListener(appBackgroundListener);
			
			// Created here but registered with the application only near the end, after the
			// startup loader has been started.
			componentCallbacks = new OrientationDispatcher(viewStackManager);
			activityTracker= new ActivityLifecycleDispatcher(viewStackManager);
			
			// These must run after windowMonitor, eventProcessor and the other listeners exist,
			// because they are handed over by reference.
			registerListeners();
			addViewValidators();
			
			sessionListenerHolder.setListener(pageMetricsTracker);
			
			// configFetcher must exist before configLoaderFactory.build(true) below, since the loader it
			// builds receives configFetcher.
			configFetcher=new ConfigFetcher(taskScheduler,this,sessionState);
			// Built after configFetcher, which it receives, and before registerComponents, which
			// registers it as a config listener.
			dispatchTask=new EventDispatchTask(taskScheduler,eventQueue,eventService,configFetcher,attributes);
			
			// Subclass hook. It runs after all shared services exist and before the config
			// subscribers are registered.
			initializeComponents();
			
			// Subscribers are registered before the startup loader runs below, so they are already
			// in place when it starts.
			registerComponents();
			
			configLoaderFactory.build(true).execute();

			getApplication().registerComponentCallbacks(componentCallbacks);
		   
			logger.log('i',"Trackwise agent initialized [Package : %s; Version : %s; BuildType : %s; device : %s]", "com.clarisite.mobile","6.694.2","release", deviceInfo );

			// notify the lifecycle listeners that the agent started
			for (Iterator iterator =  lifecycleListeners.iterator(); iterator.hasNext();) {
			     MonitorLifecycle l = (MonitorLifecycle) iterator.next();
			     l.onAgentStarted(serviceProvider);
				
			  }
			sessionExcluded=true;
			// started becomes true only here, after every step above succeeded. An exception
			// earlier leaves it false.
			started=true;
		}
	}
	
	
	/**
	 * Inner class, so each lookup returns the agent's field as it is at call time: null before the
	 * start that sets it, and null again for fields release clears, such as eventQueue (32) or
	 * environment (7). Ids 29, 30 and any unlisted id give null, and ids 1 and 2 both give
	 * viewStackManager. Ids 15, 18 and 31 build a new object on each call, and id 13 asks
	 * DeviceInfoProvider each time.
	 */
	public class ServiceResolver implements ServiceLocator {
		public ServiceResolver(){

		};
		@Override
		public Object getService(int serviceId) {
			return resolveService(serviceId);

		}

		public final Object resolveService(int serviceType) {
			switch (serviceType) {
			case 22:
				return sessionIdGenerator;
			case 4:
				return stateHolder;
			case 10:
				return taskScheduler;
			case 16:
				return eventRecorder;
			case 6:
				return getApplication();
			case 7:
				return environment;
			case 15:
			      // Each lookup of id 15 builds a new client. A non-empty _cls_cfgver header
			      // updates the current tag, and the header tokens are always passed to
			      // sessionState.
			      return new HttpClient() {
			        @Override
			        public void storeTokens(Map header, boolean isReset) {
			          String tag = (String)header.get("_cls_cfgver");
			          if (!TextUtils.isEmpty(tag)) {
			            viewStackManager.setCurrentTag(tag);
			          }
			          ((AgentConfig)sessionState).addTokens(header, isReset);
			        }
			      };
			case 3:
				return configuration;
			case 1:
			case 2:
				return viewStackManager;
			case 13:
				return DeviceInfoProvider.getDeviceInfo(getApplication());
			case 9:
				return uiThreadExecutor;
			case 11:
				return lifecycleRegistry.getConfig();
			case 30:
				return null;
			case 12:
				return attributes;
			case 8:
				return viewAdapterRegistry;
			case 19:
				return metricsCache;
			case 23:
				return batteryMonitor;
			case 27:
				return crashHandler;
			case 20:
				return encryptedConfiguration;
			case 21:
				return webViewBridge;
			case 24:
				return eventRepository;
			case 28:
				return screenNameTracker;
			case 18:
				return new ChallengeKeyProvider(lifecycleRegistry.getConfig(), getApplication(), sessionState);
			case 25:
				return deviceStateChecker;
			case 14:
				return pageMetricsTracker;
			case 29:
				return null;
			case 31:
				return new PixelCopier();
			case 32:
				return eventQueue;
			case 33:
				return viewTreeCapture;
			case 26:
		          return sessionState;
			default:
				return null;
			}
		}
	}
	/**
	 * Builds the agent's config loaders. Each build reads configuration metadata and the agent's
	 * fields at call time, so loaders built after a new initialize see the new settings.
	 * permitOfflineExecution defaults to false when unset.
	 */
	public class ProcessorFactory implements MaskPropertyBuilder {
		public ProcessorFactory(){}

		@Override
		public  LightModeController build()
	    {
	      boolean serviceFailSafe = (Boolean) configuration.getMetadataOrDefault("permitOfflineExecution", Boolean.FALSE);

	      return new UpdateConfigLoader(lifecycleRegistry, configFetcher, getApplication(), taskScheduler, DeviceInfoProvider.getDeviceInfo(getApplication()), serviceProvider, serviceFailSafe, sessionCallbacks);
	    }
		
		   @Override
		   public LightModeController buildServiceLoader(List parts, boolean append) {
			   Application app = getApplication();
		    return new ServiceLoader(taskScheduler, lifecycleRegistry.getConfig(), HandlerRegistry.create(app, SdkHelper.createUploader(sessionState, serviceProvider)), parts, append, app);
		  }

		  @Override
		  public LightModeController build(boolean delay)
		  {
			  
		    // configPath is null when the metadata lacks it, and it is passed through as is.
		    String configPath = (String)configuration.getMetadataOrDefault("configPath", null);
		    boolean permitOffline = (Boolean) configuration.getMetadataOrDefault("permitOfflineExecution", Boolean.FALSE);

		    StartupConfigLoader selector = new StartupConfigLoader(lifecycleRegistry, configFetcher, taskScheduler, stateHolder, getApplication(), DeviceInfoProvider.getDeviceInfo(getApplication()), attributes, crashHandler, permissionChecker, serviceProvider, configPath, permitOffline, delay);

		    // SessionStartHandler is added before the agent itself, so it is the first of the two
		    // listeners.
		    selector.addListener(new SessionStartHandler(lifecycleRegistry, recordPolicy, sessionCallbacks));
		    selector.addListener(AbstractAgent.this);
		    return selector;
		  }
	}
	/**
	 * Switches the given device info to lite mode and turns snapshots off. It sets
	 * takeSnapshot=false in the registry's current Config, then notifies the registry's listeners
	 * with that same Config, and always returns true. Being static, it holds only the two
	 * references passed in.
	 */
	public static class SnapshotTask  implements LightModeController{
		public DeviceInfo recorder;
		public SessionConfigManager lifecycleRegistry;

		public SnapshotTask(DeviceInfo deviceInfo,SessionConfigManager lifecycleRegistryImp){
			this.lifecycleRegistry=lifecycleRegistryImp;
			this.recorder=deviceInfo;
		}
		@Override
		public boolean execute() {
			recorder.setLiteMode(true);
			Config lifecycleConfig = lifecycleRegistry.getConfig();
			lifecycleConfig.setValue("takeSnapshot", Boolean.FALSE);
			lifecycleRegistry.notifyListeners(lifecycleConfig);
			return true;
		}

	}
	
	
	
	public final void addViewValidators(){
		// webViewBridge may already be in the set from an earlier excluded start, and the set
		// keeps one entry.
		addViewValidator(webViewBridge);
		addViewValidator(windowMonitor);

	}

	public  String getScreenId() {
		return this.screenNameTracker.getCurrentScreen();
	}
	
	public  abstract Stages createCapturer();
	
	public  abstract void releaseResources();
	
	public  ViewPropertyHelper getEnvironment(){
		return environment;
	}
	
	 public FeatureCapabilities getAttributeStore(){
		 return attributes;
	 }
	
	/**
	 * attributes goes in with addListenerFirst, ahead of the rest, which follow in this order.
	 * Every field used here must already be built, which is why startAgent calls this only after
	 * dispatchTask exists.
	 */
	public final void registerComponents() {

		lifecycleRegistry.addListenerFirst(attributes);
		lifecycleRegistry.addListener(this);
		lifecycleRegistry.addListener(eventBatcher);
		lifecycleRegistry.addListener(encryptedConfiguration);
		lifecycleRegistry.addListener(urlHookManager);
		lifecycleRegistry.addListener((ConfigSubscriber) sessionLogger);
		lifecycleRegistry.addListener(webViewBridge);
		lifecycleRegistry.addListener(eventQueue);
		lifecycleRegistry.addListener(recordPolicy);
		lifecycleRegistry.addListener((ConfigSubscriber) screenCapture);
		lifecycleRegistry.addListener(screenNameTracker);
		lifecycleRegistry.addListener((ConfigSubscriber) environment);
		lifecycleRegistry.addListener(crashHandler);
		lifecycleRegistry.addListener(deviceStateChecker);
		lifecycleRegistry.addListener(sessionConfig);
		lifecycleRegistry.addListener(referrerTracker);
		lifecycleRegistry.addListener(viewAdapterRegistry);
		lifecycleRegistry.addListener(eventRepository);
		lifecycleRegistry.addListener((WindowMonitor) windowMonitor);
		lifecycleRegistry.addListener(dispatchTask);
		lifecycleRegistry.addListener((ConfigSubscriber) eventProcessor);
		lifecycleRegistry.addListener((ConfigSubscriber) sessionSynchronizer);
		lifecycleRegistry.addListener((ConfigSubscriber) eventService);
		
	}

	/**
	 * Removes the same 23 subscribers that registerComponents adds, in a different order. It must
	 * run before release, which sets eventQueue, dispatchTask, recordPolicy, screenCapture,
	 * environment, windowMonitor and eventProcessor to null. shutdown keeps that order by calling
	 * it through stopAgent.
	 */
	public final void unregisterComponents() {
		lifecycleRegistry.removeListener(attributes);
		lifecycleRegistry.removeListener(this);
		lifecycleRegistry.removeListener(eventBatcher);
		lifecycleRegistry.removeListener(encryptedConfiguration);
		lifecycleRegistry.removeListener(eventQueue);
		lifecycleRegistry.removeListener(webViewBridge);
		lifecycleRegistry.removeListener((ConfigSubscriber) sessionLogger);
		lifecycleRegistry.removeListener(dispatchTask);
		lifecycleRegistry.removeListener(recordPolicy);
		lifecycleRegistry.removeListener(crashHandler);
		lifecycleRegistry.removeListener(urlHookManager);
		lifecycleRegistry.removeListener((ConfigSubscriber) screenCapture);
		lifecycleRegistry.removeListener(screenNameTracker);
		lifecycleRegistry.removeListener((ConfigSubscriber) environment);
		lifecycleRegistry.removeListener(viewAdapterRegistry);
		lifecycleRegistry.removeListener(sessionConfig);
		lifecycleRegistry.removeListener(eventRepository);
		lifecycleRegistry.removeListener(deviceStateChecker);
	
		lifecycleRegistry.removeListener(referrerTracker);
		lifecycleRegistry.removeListener((WindowMonitor) windowMonitor);
		lifecycleRegistry.removeListener((ConfigSubscriber) eventProcessor);
		lifecycleRegistry.removeListener((ConfigSubscriber) sessionSynchronizer);
		lifecycleRegistry.removeListener((ConfigSubscriber) eventService);

	}

	public  void resetCapture() {
		screenNameTracker.endScreen();
		
	}

	
	public boolean isSessionExcluded() {
		return sessionExcluded;
	}
	
	public SessionConfigManager getLifecycleRegistry() {
		return lifecycleRegistry;
	}
	
	public boolean isStarted() {
		return started;
	}
	
	
	public Application getApplication() {
		return this.application;
	}
	
	public  EventRecorder getMetrics() {
		return eventRecorder;
	}
	

	/**
	 * Lifecycle listeners are stopped one by one, so a failing listener does not block the others.
	 * Each hears onQueueDispatched only once dispatchTask reports that its queue has been dispatched, or
	 * at the next start if that comes first, and only then are they detached.
	 */
	public final void stopAgent() {
		for (MonitorLifecycle lifecycle : lifecycleListeners) {
			try {
				lifecycle.onAgentStopped();
			} catch (Exception e) {
				logger.logException('e',"failed notifying agent stop for listener %s", e, lifecycle);
			}
		}

		// Config subscribers are removed at once, while lifecycle listeners stay attached until
		// the dispatch listener below runs.
		unregisterComponents();
	
		EventDispatchTask.DispatchListener stop = new EventDispatchTask.DispatchListener() {
			
			@Override
			public  void onDispatched() {
				// Runs once: when the queue is dispatched, or at the next start if that comes first.
				if (!pendingStop.compareAndSet(this, null)) {
					return;
				}

				for (MonitorLifecycle listener : lifecycleListeners) {
					try {
						listener.onQueueDispatched();
					} catch (Exception e) {
						logger.logException('e',"failed notifying queue depleted for listener %s", e, listener);
					}
				}
				removeListeners();
			}
		};
		// set comes before addListener, so even if the task reports right away, the compare in
		// onDispatched finds this stop. A newer stop replaces an older pending one, and the older
		// one then does nothing.
		pendingStop.set(stop);
		dispatchTask.addListener(stop);
	}

	/**
	 * Undoes registerListeners: the same lifecycle listeners and the four listenerRegistry
	 * entries. The instanceof checks skip eventService and eventQueue when they are of other types
	 * or null.
	 */
	public  void removeListeners() {
		removeLifecycleListener(viewStackManager);
		removeLifecycleListener(urlHookManager);
		removeLifecycleListener(windowMonitor);
		removeLifecycleListener((MonitorLifecycle) sessionLogger);
		removeLifecycleListener(webViewBridge);
		removeLifecycleListener((AppContextImpl) stateHolder);
		removeLifecycleListener((ScheduledTaskManager) taskScheduler);
		EventService eventService = this.eventService;
		if(eventService instanceof ServiceHandler){
			removeLifecycleListener((ServiceHandler) eventService);
		}
		removeLifecycleListener(pageMetricsTracker);
		removeLifecycleListener(appBackgroundListener);
		removeLifecycleListener(eventRepository);

		BatchSource eventQueue = this.eventQueue;
		if (eventQueue instanceof MonitorLifecycle) {
			removeLifecycleListener((MonitorLifecycle) eventQueue);
		}
		listenerRegistry.removeListener(windowMonitor);
		listenerRegistry.removeListener(viewStackManager);
		listenerRegistry.removeListener(pageMetricsTracker);
		listenerRegistry.removeListener((ActivityStopListener) eventProcessor);
	}

	@Override
	public  void applyConfig(Config conf) {
		// A missing monitorSession counts as false, so any config without it stops the agent.
		// shutdown itself ignores the call when the agent is not started.
		if (!(Boolean)conf.getOrDefault ("monitorSession", Boolean.FALSE)) {
			shutdown();
		}
	}

	/**
	 * Order matters here. stopAgent needs dispatchTask and the registered subscribers.
	 * componentCallbacks and the crash handler are let go before release() sets fields to null.
	 * started turns false last, so isStarted stays true while the steps run. On an agent that is
	 * not started, it only logs a warning.
	 */
	public void shutdown() {
		if(!started){
			logger.log('w', "Trackwise services weren't initialized yet.");
			return;
		}

		stopAgent();
		getApplication().unregisterComponentCallbacks(componentCallbacks);
		sessionCallbacks.onSessionStopped();
		crashHandler.uninstall();
		// webViewBridge stays in viewFilters. Only windowMonitor, which each start rebuilds, is
		// taken out.
		viewFilters.remove(windowMonitor);
		ViewStackManager.reset();
		releaseResources();
		release();
		logger.log('i',"Trackwise agent released");
		logger.log('d',"on shutdown - agentLifecycleListeners state %s", lifecycleListeners);
		started = false;
	}
	
	/**
	 * Clears the window manager reflector and the shared app context, then nulls the listed
	 * fields. Other services, such as taskScheduler, stateHolder and sessionState, stay set until
	 * the next start replaces them. Afterwards getApplication() returns null.
	 */
	public  void release() {	
		if(windowManagerReflector != null){
			windowManagerReflector.clear();
		}
		
		AppContextHolder.clearContext();
		
		eventProcessor = null;
		componentCallbacks = null;
		eventQueue = null;
		dispatchTask = null;
		recordPolicy = null;
		windowMonitor = null;
		screenCapture = null;
		environment = null;
		application=null;
	}

	
	public final void unregisterCallbacks() {
		// Uses getApplication(), so initialize must have set application. startAgent calls it
		// before it builds a new activityTracker and new componentCallbacks.
		getApplication().unregisterActivityLifecycleCallbacks(activityTracker);
		getApplication().unregisterComponentCallbacks(componentCallbacks);
		
	}
	
	public abstract BatchSource createEventQueue();

	public  AppContext getStateHolder() {
		return stateHolder;
	}

	  /**
	   * urlHookManager is added twice. The listener set ignores the duplicate, so it is held once.
	   */
	  public void registerListeners() {
		  addLifecycleListener(viewStackManager);
		  addLifecycleListener(urlHookManager);
		  addLifecycleListener(urlHookManager);
		  addLifecycleListener((MonitorLifecycle) sessionLogger);
		  addLifecycleListener(windowMonitor);
		  addLifecycleListener(webViewBridge);
		  addLifecycleListener((AppContextImpl)stateHolder);
		  addLifecycleListener((ScheduledTaskManager)taskScheduler);
		  // Unlike removeListeners, eventService is cast without a type check, so it has to be the
		  // ServiceHandler that startAgent builds.
		  addLifecycleListener((ServiceHandler) eventService);
		  addLifecycleListener(pageMetricsTracker);
		  addLifecycleListener(appBackgroundListener);
		  addLifecycleListener(eventRepository);
		  BatchSource eventQueue = this.eventQueue;
		  if (eventQueue instanceof MonitorLifecycle) {
			  addLifecycleListener((MonitorLifecycle) eventQueue);
		  }
		  
		  listenerRegistry.addListener(windowMonitor);
		  listenerRegistry.addListener(viewStackManager);
		  listenerRegistry.addListener(pageMetricsTracker);
		  listenerRegistry.addListener((ActivityStopListener) eventProcessor);
	  }

	  	public  abstract void initializeComponents();
	  	
		public  String getSessionId() {
			if (!this.isStarted()) {
				return null;
			}
			
			// Null until started. Otherwise the cached id is used. When there is none, a new id is
			// generated and also stored in sessionState as the device id.
			String sessionId = this.sessionIdGenerator.getCachedSessionId();
			if (sessionId == null) {
				sessionId = this.sessionIdGenerator.generateSessionId();
				((AgentConfig) this.sessionState).setDeviceId(sessionId);
			}
			
			return sessionId;
		}

	public WeakListenerHolder getSessionListenerHolder() {
		return sessionListenerHolder;
	}

	public  ViewAdapterProvider getEventRecorder(){
			return viewAdapterRegistry;
	}
	  

	  
	  @Override
	  public Collection getKeys()
	  {
	    return Config.KEYS;
	  }

	  @Override
	  public void onError(Throwable error)
	  {
	    // Logs with the generator's session id, then shuts down. shutdown only warns if the agent
	    // never finished starting.
	    logger.logException('e', "Startup process for session %s failed, shutting down...", error, sessionIdGenerator.getSessionId());
	    shutdown();
	  }

	  
	  @Override
	  public void execute(){
		  logger.log('e', "Security violation encountered, shutting down.");
		  // shutdown runs first and already reports onSessionStopped. Only then is the failure
		  // reported to the session callbacks as an EventError.
		  shutdown();
		  sessionCallbacks.onSessionFailed(new EventError("Security violation encountered, shutting down."));
	  }
	
	  
	  public String getCurrentSessionId(){
			if(this.isStarted()){
				// Unlike getSessionId, it reads the generator's getSessionId() and does not touch
				// sessionState.
				return sessionIdGenerator.getSessionId();
			}
			return null;
		}

}
