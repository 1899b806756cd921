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
 * Base agent that wires the monitoring components together, owns the started flag and tears
 * everything down again. It receives startup errors (onError), runs as a Task whose execute()
 * shuts the agent down, and gets config updates through applyConfig.
 */
public abstract class AbstractAgent implements ErrorListener,Task,EventListener{
    public static final Logger logger=LoggerFactory.getLogger(AbstractAgent.class);


    public final Logger sessionLogger;
    public final Set<MonitorLifecycle> lifecycleListeners;
    public final SessionConfigManager lifecycleRegistry;
    public final FeatureCapabilities attributes;
    public EventService.SessionState sessionStore;
    public final SafeSessionListener sessionCallbacks;
    public final DomInfoProvider sessionIdGenerator;
    public BatchSource configProvider;
    public ConfigFetcher sessionTracker;
    public EventDispatchTask sessionWatcher;
    /** The last stop, until the queue it waits for is dispatched. */
    public final AtomicReference<EventDispatchTask.DispatchListener> pendingStop = new AtomicReference<>();
    public EventBatcher uploadManager;

    public AgentCallbacks orchestrator;
    public ViewTreeCapture sessionStorage;
    public BatteryMonitor deviceMetrics;
    public AppContext stateHolder;
    public ServiceLocator serviceProvider;
    public TaskScheduler dataCollector;
    public ScreenNameTracker viewCapture;
    public MetricsCache startupCollector;
    public ViewAdapterRegistry eventRecorder;
    public ViewStackManager agentSettings;
    public PermissionChecker agentConfig;
    public MetadataStore configuration;
    public PageMetricsTracker captureManager;
    public EventService sessionHandler;
    public DeviceStateChecker touchTracker;
    public OrientationDispatcher componentCallbacks;
    public ViewPropertyHelper environment;
    public EventTypes eventProcessor;
    public EventRecorder metrics;
    public EventRepository networkMonitor;
    public CrashHandler lifecycleHandler;
    public Stages screenCapture;
    public AppBackgroundListener viewTracker;
    public RecordPolicy recordPolicy;
    public EncryptedConfiguration sessionAttributes;
    public final UrlHookManager scheduler;
    public CrashReporter wrapper;
    public ReferrerTracker inputTracker; 	
    public  final WebViewBridge eventDispatcher;
    public UiThreadExecutor eventSender;
    public MaskPropertyBuilder agentFactory;
    public Application application;
    public WindowManagerReflector instrumentation;
    public ElementTracker requestTracker;
    public ActivityLifecycleDispatcher activityTracker;
    
	public final WeakListenerHolder sessionListenerHolder;
	public final Set<ViewTracker> viewFilters = Collections.synchronizedSet(new HashSet<ViewTracker>());
    public boolean started;
    public final ListenerRegistry listenerRegistry;
    public boolean sessionExcluded;
    public SessionInfo sessionConfig;
    public SessionConfig featureFlags;
    public final int agentType;
	public boolean isReactNative;
	public boolean reactSDKFound;
	public final CountProvider bridgeAdapter;
	public final SessionListener bridge;
	
	
	/**
	 * Only the components that must exist before initialize() are built here. Everything that
	 * depends on the Application or on metadata is created in startAgent().
	 */
	public AbstractAgent(int agentType){
    	this.agentType = agentType;
        attributes = new FeatureCapabilities();
        lifecycleRegistry = new SessionConfigManager();
        lifecycleListeners = Collections.synchronizedSet(new HashSet<MonitorLifecycle>());
        sessionLogger = LoggerFactory.createSessionLogger();
		sessionCallbacks = new SafeSessionListener();
		sessionIdGenerator=new DomInfoProvider();
        scheduler = new UrlHookManager(AppSettings.getInstance());
        eventDispatcher=new WebViewBridge();
        listenerRegistry=new ListenerRegistry();
        sessionAttributes=EncryptedConfiguration.getInstance();
        bridge=new SessionSynchronizer();
        // bridge and bridgeAdapter are the same SessionSynchronizer object, seen through two
        // interfaces.
        bridgeAdapter=(CountProvider) bridge;
        sessionListenerHolder=new WeakListenerHolder();
	}
	
	public abstract void configure(StartupSettings source);
   
	
	public void optIn(Context context) {
		ConfigPreferences preferences = new ConfigPreferences(context);
		preferences.putBoolean("optOut", false);
		logger.log('d',"The user has opted in for session monitoring");
	 }
	
	
	
	/**
	 * The opt-out flag is persisted first, so it stays recorded even when the agent is not
	 * running. Stored reports are cleared only when a running agent is shut down.
	 */
	public void optOut(Context context) {
		ConfigPreferences preferences = new ConfigPreferences(context);
		preferences.putBoolean("optOut", true);
		
		logger.log('d',"The user has opted out from session monitoring");
		if (started) {
			try {
				shutdown();
				ReportStoreFactory reportsFactory = new ReportStoreFactory(context);
				reportsFactory.createStore().clearAll();
		        HashMap<String, Object> config = new HashMap<>();
				config.put("monitorSession", Boolean.FALSE);
		        // A config carrying monitorSession=false is pushed to eventDispatcher. It has
		        // already left the registry listeners in unregisterComponents, so it gets this
		        // config directly.
		        MapConfiguration configuration = new MapConfiguration(config, 2);
				eventDispatcher.applyConfig(configuration);
				
			} catch (Throwable t) {
				logger.logException('e',"Failed stopping session for opt out user", t);
			}
		}
	}
	
	/**
	 * Called when start is requested again on an already started agent. A new session id is
	 * generated and installed in sessionStore before the watcher is reset and a new snapshot is
	 * captured, so both of those see the new id.
	 */
	public void restartSession(boolean replayActiveScreen) {
		sessionIdGenerator.reset();
		String sessionString = sessionIdGenerator.getSessionId();
		((AgentConfig) sessionStore).startSession(sessionString);
		sessionWatcher.reset();
		logger.log('w',
			 "Observa is already initialized, resetting session after continues call to start api, new session %s", sessionString);
		
		agentFactory.build(replayActiveScreen).enableLightMode();
		logger.log('d',"Restarted session with fetchConfiguration: %s", replayActiveScreen);
		
		networkMonitor.clearEvents();
		DeviceInfoProvider.reset(getApplication());
	    // The crash handler is uninstalled and then installed again. This re-registers it for the
	    // new session instead of stacking a second copy.
	    lifecycleHandler.uninstall();
		lifecycleHandler.install();
	
	}
	
	public  void onSessionEvent(SessionHook sessionHook) {
		
	}
	
	public  void recordCustomValue(String key, int value) {
		viewCapture.scheduleStartScreen(key, value);

		 
	}
	
	public void addLifecycleListener(MonitorLifecycle listener) {
		lifecycleListeners.add(listener);
	}

	public void removeLifecycleListener(MonitorLifecycle listener) {
		lifecycleListeners.remove(listener);
	}
	
	public void setCapturing(boolean status) {
		agentSettings.setStopped(status);
		
	}
	
	/**
	 * Returns false before start or after shutdown, whatever the feature flags say.
	 */
	public boolean isFeatureEnabled(int featureId) {
		 return isStarted() && featureFlags.isReady(featureId);
		
	}
	
	public  boolean flush(FlushHandler.FlushCallback callback){
		return configProvider.flush(sessionIdGenerator.getSessionId(), callback);
	}
	
	/**
	 * Returns null, not an empty map, when the feature is disabled or the agent is not started.
	 */
	public Map getFeatureAttributes(int featureId) {
		if(!isFeatureEnabled(featureId)){
			return null;
		}
		return featureFlags.buildParams(featureId);
	}

	public void addViewValidator(ViewTracker callback) {
		viewFilters.add(callback);
	}

	public void addSessionListener(SessionCallback sessionListener){
		sessionCallbacks.setCallback(sessionListener);
	}
	
	 /**
	  * configure() runs first so a subclass can adjust source before anything reads it. The build
	  * info is optional. sessionConfig is kept if an earlier call already set it.
	  */
	 public void initialize(StartupSettings source) throws EventError{
		configure(source);

	    if (source.getExtraSettings() != null) {
	      setBuildInfo(source.getExtraSettings());
	    }
	    
	    application=  SessionStarter.resolveApplication(source.getContext());

	    if (this.sessionConfig == null) {
	      this.sessionConfig = new SessionInfo(getApplication(), SessionInfo.create(application, source.getErrorHandler()));
	    }

	    source.prepare();
	    this.configuration = new ServiceMetadataStore(getApplication(), sessionConfig.getInfo(), source.toMap(), this.attributes);
	    
	    // startAgent() needs application, sessionConfig and configuration, so it must stay after
	    // they are assigned.
	    startAgent();
	 }
    
  
	/**
	 * The map is keyed by Integer positions 0 to 5, not by names. Keys 5 and 2 map to buildType
	 * and buildNumber, out of numeric order.
	 */
	public final void setBuildInfo(Map buildInfo) {
		ViewElementFactory.buildId = (String) buildInfo.get(0);
		ViewElementFactory.buildVersion =(String) buildInfo.get(1);
		ViewElementFactory.buildType = (String) buildInfo.get(5);
		ViewElementFactory.buildNumber =(String) buildInfo.get(2);
		ViewElementFactory.buildEnv = (String) buildInfo.get(3);
		ViewElementFactory.buildChannel =(String) buildInfo.get(4);

	}

	  /**
	   * Returns null when the agent is not started or when no "crashlytics" integration domain is
	   * configured.
	   */
	  public String getReplayUrl()
	  {
	    if (!isStarted()) {
	      return null;
	    }

	    String sessionId = getSessionId();
	    String apiDomain = featureFlags.getIntegrationDomain("crashlytics");
	    return apiDomain != null ? String.format("%s/integration_id:%s/replay?timeframe=month_1", new Object[] { apiDomain, sessionId }) : null;
	  
}

    /**
     * The first filter that accepts the view ends the check. With no filters registered, or none
     * accepting, EventError is thrown.
     */
    public void validateView(View view) throws EventError {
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

	/**
	 * A second call only restarts the session, and any failure there is logged, not thrown. The
	 * first call builds the whole component graph, and the order matters: later constructors take
	 * earlier fields as arguments.
	 */
	public final void startAgent() throws AgentException {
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
			
			isReactNative = "ReactNative".equals(configuration.getMetadata("sdkType")) ;
     		
			deviceMetrics = new BatteryMonitor(getApplication());
			startupCollector = new MetricsCache();
			AppContextHolder.setContext(getApplication());
			instrumentation = new WindowManagerReflector();

			try {
				SessionStarter sessionStarter = new SessionStarter(getApplication(), sessionConfig, configuration);
				sessionStarter.start();
				
			} catch (AgentException e) {
				// error code 8: the session is excluded from monitoring
				if (e.getErrorCode() != 8) {
					throw e;
				}
				// On an excluded session only a minimal service locator and the web view bridge
				// are set up. started stays false, so isStarted() and feature queries keep
				// reporting not started.
				sessionIdGenerator.reset();
				serviceProvider = new ServiceResolver();
				eventDispatcher.onEvent(serviceProvider);
				addViewValidator(eventDispatcher);
				
				sessionExcluded = true;
				
				HashMap<String, Object> config = new HashMap<String, Object>();
				config.put("monitorSession", Boolean.FALSE);
				sessionCallbacks.onSessionExcluded(e.getMessage(), config);
				return;

			}
				
			// Removes any activity and component callbacks left from a previous run before new
			// ones are created.
			unregisterCallbacks();
			
			sessionIdGenerator.reset();
			// create a layer to provide services  to sdk internal entities
			serviceProvider = new ServiceResolver();
			agentSettings = ViewStackManager.getInstance();
			agentSettings.setTransitioning(isReactNative);
			//setting worker queue
			dataCollector = new ScheduledTaskManager();

			agentFactory = new ProcessorFactory();

			// application state
			stateHolder = new AppContextImpl();
			captureManager = new PageMetricsTracker(stateHolder);
			viewCapture = new ScreenNameTracker(stateHolder, agentSettings, dataCollector, isReactNative, configuration);
			
			OutOfMemoryHandler outOfMemoryHandler = new OutOfMemoryHandler(stateHolder);
			
			eventSender = new UiThreadExecutorImpl(outOfMemoryHandler);

			DeviceInfo deviceInfo = DeviceInfoProvider.getDeviceInfo(getApplication());
			touchTracker = new DeviceStateChecker(deviceMetrics, deviceInfo, attributes);
			
			environment = new MaskingManager(getApplication(),TraversalConfig.getInstance().getViewSettings());
			sessionStore = AgentConfig.create(configuration, sessionIdGenerator.getSessionId());
			this.featureFlags = new SessionConfig(sessionCallbacks, sessionStore, sessionIdGenerator);
			
			metrics = RecorderFactory.create();
			sessionHandler = new ServiceHandler(getApplication(), sessionStore, configuration, agentFactory, agentSettings, this);
			viewTracker = new AppBackgroundListener(stateHolder);
			requestTracker = new ElementTracker(ElementTrackerFactory.create(), stateHolder, sessionIdGenerator);
			eventRecorder = new ViewAdapterRegistry(stateHolder, eventSender, requestTracker, agentSettings);
			
			wrapper = new CrashReporter(stateHolder);
			lifecycleHandler = new CrashHandler(wrapper);
			recordPolicy = new RecordPolicy(deviceInfo);
			inputTracker = new ReferrerTracker(deviceInfo);
			uploadManager=new EventBatcher(sessionAttributes,BatchSizePolicy.createFromConfig(lifecycleRegistry.getConfig()));
			
			sessionStorage = new ViewTreeCapture(serviceProvider);
			// createConfigProvider() is called here because the subclass reads agentSettings,
			// recordPolicy, dataCollector, sessionStore, agentFactory and touchTracker, all
			// assigned above.
			configProvider = createConfigProvider();
			PermissionRegistry.setChecker(agentConfig = PermissionCheckerFactory.create(application));
			networkMonitor = new EventRepository(stateHolder);
			// createCapturer() uses serviceProvider, which must already be set.
			screenCapture = new NodeCollector(createCapturer());
			EventManager eventManager = new EventManager(configProvider, screenCapture, dataCollector, sessionIdGenerator, stateHolder,
	        agentSettings, outOfMemoryHandler, new FatalCrashHandler(eventSender, dataCollector), viewCapture, serviceProvider, this);
			eventProcessor = eventManager;
			
			HookCallbacks windowHookCallbacks = new HookCallbacks(eventManager);
			boolean silent = !isReactNative;
			HookConfig hookConfig = new HookConfig(windowHookCallbacks, AppSettings.getInstance(), new ViewChecker(eventRecorder, silent),
					(Boolean) configuration.getMetadataOrDefault("isFragmentsSupported", Boolean.TRUE),
	        (Boolean) configuration.getMetadataOrDefault("isAndroidXSupported", Boolean.TRUE));
			agentSettings.setHookConfig(hookConfig);
			
			 WindowHookManager windowHooks = new WindowHookManager();
			 
			orchestrator = new WindowMonitor(agentSettings,
		        hookConfig, instrumentation, (WindowEventListener) eventProcessor, windowHooks, environment, stateHolder,
		        dataCollector, new ViewElementFactory(AppSettings.getInstance(), serviceProvider), listenerRegistry);
			
			windowHooks.addActivityCallback(viewCapture);
			windowHooks.addActivityCallback(orchestrator);
			windowHooks.addActivityCallback(((ActivityLifecycleListener)eventProcessor));
			
			//listen to window events
			windowHooks.addWindowCallback(orchestrator);
			windowHooks.addWindowCallback((ActivityStopListener)eventProcessor);
			windowHooks.addWindowCallback(captureManager);
			windowHooks.addRootViewListener(orchestrator);
			
			agentSettings.addBackgroundListener((SenderListener) dataCollector);
			agentSettings.addBackgroundListener(viewTracker);
			
			componentCallbacks = new OrientationDispatcher(agentSettings);
			activityTracker= new ActivityLifecycleDispatcher(agentSettings);
			
			// These must run after orchestrator, eventProcessor and the other listeners exist,
			// because they are handed over by reference.
			registerListeners();
			addViewValidators();
			
			sessionListenerHolder.setListener(captureManager);
			
			// sessionTracker must exist before agentFactory.build(true) below, since the loader it
			// builds receives sessionTracker.
			sessionTracker=new ConfigFetcher(dataCollector,this,sessionStore);
			sessionWatcher=new EventDispatchTask(dataCollector,configProvider,sessionHandler,sessionTracker,attributes);
			
			initializeComponents();
			
			// registerComponents() runs after initializeComponents() so the registry listeners
			// include anything the subclass prepared.
			registerComponents();
			
			agentFactory.build(true).enableLightMode();

			getApplication().registerComponentCallbacks(componentCallbacks);
		   
			logger.log('i',"Trackwise agent initialized [Package : %s; Version : %s; BuildType : %s; device : %s]", "com.clarisite.mobile","6.694.2","release", deviceInfo );

			// notify the lifecycle listeners that the agent started
			for (Iterator iterator =  lifecycleListeners.iterator(); iterator.hasNext();) {
			     MonitorLifecycle l = (MonitorLifecycle) iterator.next();
			     l.onEvent(serviceProvider);
				
			  }
			// sessionExcluded is set to true here on a normal start as well as on an excluded one,
			// so isSessionExcluded() returns true in both cases.
			sessionExcluded=true;
			started=true;
		}
	}
	
	
	/**
	 * Maps integer service ids to the agent's current fields. The fields are read on each call, so
	 * after release() some ids resolve to null.
	 */
	public class ServiceResolver implements ServiceLocator {
		public ServiceResolver(){

		};
		@Override
		public Object getService(int serviceId) {
			Object serviceResolver = resolveService(serviceId);
			if (null == serviceResolver) {
				return null;
			}
			return serviceResolver;

		}

		public final Object resolveService(int serviceType) {
			switch (serviceType) {
			case 22:
				return sessionIdGenerator;
			case 4:
				return stateHolder;
			case 10:
				return dataCollector;
			case 16:
				return metrics;
			case 6:
				return getApplication();
			case 7:
				return environment;
			case 15:
			      // Each lookup of id 15 builds a new client. A non-empty _cls_cfgver header
			      // updates the current tag, and the header tokens are always passed to
			      // sessionStore.
			      return new HttpClient() {
			        @Override
			        public void storeTokens(Map header, boolean isReset) {
			          String tag = (String)header.get("_cls_cfgver");
			          if (!TextUtils.isEmpty(tag)) {
			            agentSettings.setCurrentTag(tag);
			          }
			          ((AgentConfig)sessionStore).addTokens(header, isReset);
			        }
			      };
			case 3:
				return configuration;
			case 1:
			case 2:
				return agentSettings;
			case 13:
				return DeviceInfoProvider.getDeviceInfo(getApplication());
			case 9:
				return eventSender;
			case 11:
				return lifecycleRegistry.getConfig();
			case 30:
				return null;
			case 12:
				return attributes;
			case 8:
				return eventRecorder;
			case 19:
				return startupCollector;
			case 23:
				return deviceMetrics;
			case 27:
				return lifecycleHandler;
			case 20:
				return sessionAttributes;
			case 21:
				return eventDispatcher;
			case 24:
				return networkMonitor;
			case 28:
				return viewCapture;
			case 18:
				// Id 18 builds a new ChallengeKeyProvider on every call, using the current config.
				return new ChallengeKeyProvider(lifecycleRegistry.getConfig(), getApplication(), sessionStore);
			case 25:
				return touchTracker;
			case 14:
				return captureManager;
			case 29:
				return null;
			case 31:
				return new PixelCopier();
			case 32:
				return configProvider;
			case 33:
				return sessionStorage;
			case 26:
		          return sessionStore;
			default:
				return null;
			}
		}
	}
	/**
	 * Produces the controllers that load or update config. The permitOfflineExecution metadata
	 * defaults to false when it is absent.
	 */
	public class ProcessorFactory implements MaskPropertyBuilder {
		public ProcessorFactory(){}

		@Override
		public  LightModeController build()
	    {
	      boolean serviceFailSafe = (Boolean) configuration.getMetadataOrDefault("permitOfflineExecution", Boolean.FALSE);

	      return new UpdateConfigLoader(lifecycleRegistry, sessionTracker, getApplication(), dataCollector, DeviceInfoProvider.getDeviceInfo(getApplication()), serviceProvider, serviceFailSafe, sessionCallbacks);
	    }
		
		   @Override
		   public LightModeController buildWithSelectorParts(List parts, boolean delay) {
			   Application app = getApplication();
		    return new ServiceLoader(dataCollector, lifecycleRegistry.getConfig(), HandlerRegistry.create(app, SdkHelper.createUploader(sessionStore, serviceProvider)), parts, delay, app);
		  }

		  @Override
		  public LightModeController build(boolean delay)
		  {
			  
		    // configPath may be null when the metadata is absent.
		    String configPath = (String)configuration.getMetadataOrDefault("configPath", null);
		    boolean permitOffline = (Boolean) configuration.getMetadataOrDefault("permitOfflineExecution", Boolean.FALSE);

		    StartupConfigLoader selector = new StartupConfigLoader(lifecycleRegistry, sessionTracker, dataCollector, stateHolder, getApplication(), DeviceInfoProvider.getDeviceInfo(getApplication()), attributes, lifecycleHandler, agentConfig, serviceProvider, configPath, permitOffline, delay);

		    selector.addListener(new SessionStartHandler(lifecycleRegistry, recordPolicy, sessionCallbacks));
		    // The agent is registered as a listener so that a failed startup reaches onError and
		    // shuts it down.
		    selector.addListener(AbstractAgent.this);
		    return selector;
		  }
	}
	/**
	 * Controller that switches the device info to lite mode and sets takeSnapshot=false in the
	 * shared config, then tells every config listener about it. It always reports success.
	 */
	public static class SnapshotTask  implements LightModeController{
		public DeviceInfo recorder;
		public SessionConfigManager lifecycleRegistry;

		public SnapshotTask(DeviceInfo deviceInfo,SessionConfigManager lifecycleRegistryImp){
			this.lifecycleRegistry=lifecycleRegistryImp;
			this.recorder=deviceInfo;
		}
		@Override
		public boolean enableLightMode() {
			recorder.setLiteMode(true);
			Config lifecycleConfig = lifecycleRegistry.getConfig();
			lifecycleConfig.setValue("takeSnapshot", Boolean.FALSE);
			lifecycleRegistry.notifyListeners(lifecycleConfig);
			return true;
		}

	}
	
	
	
	public final void addViewValidators(){
		addViewValidator(eventDispatcher);
		addViewValidator(orchestrator);

	}

	public  String getScreenId() {
		return this.viewCapture.getCurrentScreen();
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
	 * attributes is added first so it sees each config before the other listeners. The rest are
	 * added in the order listed here.
	 */
	public final void registerComponents() {

		lifecycleRegistry.addListenerFirst(attributes);
		lifecycleRegistry.addListener(this);
		lifecycleRegistry.addListener(uploadManager);
		lifecycleRegistry.addListener(sessionAttributes);
		lifecycleRegistry.addListener(scheduler);
		lifecycleRegistry.addListener((ConfigSubscriber) sessionLogger);
		lifecycleRegistry.addListener(eventDispatcher);
		lifecycleRegistry.addListener(configProvider);
		lifecycleRegistry.addListener(recordPolicy);
		lifecycleRegistry.addListener((ConfigSubscriber) screenCapture);
		lifecycleRegistry.addListener(viewCapture);
		lifecycleRegistry.addListener((ConfigSubscriber) environment);
		lifecycleRegistry.addListener(lifecycleHandler);
		lifecycleRegistry.addListener(touchTracker);
		lifecycleRegistry.addListener(featureFlags);
		lifecycleRegistry.addListener(inputTracker);
		lifecycleRegistry.addListener(eventRecorder);
		lifecycleRegistry.addListener(networkMonitor);
		lifecycleRegistry.addListener((WindowMonitor) orchestrator);
		lifecycleRegistry.addListener(sessionWatcher);
		lifecycleRegistry.addListener((ConfigSubscriber) eventProcessor);
		lifecycleRegistry.addListener((ConfigSubscriber) bridge);
		lifecycleRegistry.addListener((ConfigSubscriber) sessionHandler);
		
	}

	public final void unregisterComponents() {
		lifecycleRegistry.removeListener(attributes);
		lifecycleRegistry.removeListener(this);
		lifecycleRegistry.removeListener(uploadManager);
		lifecycleRegistry.removeListener(sessionAttributes);
		lifecycleRegistry.removeListener(configProvider);
		lifecycleRegistry.removeListener(eventDispatcher);
		lifecycleRegistry.removeListener((ConfigSubscriber) sessionLogger);
		lifecycleRegistry.removeListener(sessionWatcher);
		lifecycleRegistry.removeListener(recordPolicy);
		lifecycleRegistry.removeListener(lifecycleHandler);
		lifecycleRegistry.removeListener(scheduler);
		lifecycleRegistry.removeListener((ConfigSubscriber) screenCapture);
		lifecycleRegistry.removeListener(viewCapture);
		lifecycleRegistry.removeListener((ConfigSubscriber) environment);
		lifecycleRegistry.removeListener(eventRecorder);
		lifecycleRegistry.removeListener(featureFlags);
		lifecycleRegistry.removeListener(networkMonitor);
		lifecycleRegistry.removeListener(touchTracker);
	
		lifecycleRegistry.removeListener(inputTracker);
		lifecycleRegistry.removeListener((WindowMonitor) orchestrator);
		lifecycleRegistry.removeListener((ConfigSubscriber) eventProcessor);
		lifecycleRegistry.removeListener((ConfigSubscriber) bridge);
		lifecycleRegistry.removeListener((ConfigSubscriber) sessionHandler);

	}

	public  void resetCapture() {
		viewCapture.endScreen();
		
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
		return metrics;
	}
	

	/**
	 * Lifecycle listeners are stopped one by one, so a failing listener does not block the others.
	 * Each is started again only once sessionWatcher reports that its queue has been dispatched, or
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
						listener.start();
					} catch (Exception e) {
						logger.logException('e',"failed notifying queue depleted for listener %s", e, listener);
					}
				}
				removeListeners();
			}
		};
		pendingStop.set(stop);
		sessionWatcher.addListener(stop);
	}

	public  void removeListeners() {
		removeLifecycleListener(agentSettings);
		removeLifecycleListener(scheduler);
		removeLifecycleListener(orchestrator);
		removeLifecycleListener((MonitorLifecycle) sessionLogger);
		removeLifecycleListener(eventDispatcher);
		removeLifecycleListener((AppContextImpl) stateHolder);
		removeLifecycleListener((ScheduledTaskManager) dataCollector);
		EventService sessionHandler = this.sessionHandler;
		if(sessionHandler instanceof ServiceHandler){
			removeLifecycleListener((ServiceHandler) sessionHandler);
		}
		removeLifecycleListener(captureManager);
		removeLifecycleListener(viewTracker);
		removeLifecycleListener(networkMonitor);

		BatchSource configProvider = this.configProvider;
		if (configProvider instanceof MonitorLifecycle) {
			removeLifecycleListener((MonitorLifecycle) configProvider);
		}
		listenerRegistry.removeListener(orchestrator);
		listenerRegistry.removeListener(agentSettings);
		listenerRegistry.removeListener(captureManager);
		listenerRegistry.removeListener((ActivityStopListener) eventProcessor);
	}

	@Override
	public  void applyConfig(Config conf) {
		// A config without monitorSession counts as false and shuts the agent down.
		if (!(Boolean)conf.getOrDefault ("monitorSession", Boolean.FALSE)) {
			shutdown();
		}
	}

	/**
	 * Does nothing before start. started is cleared last, so getSessionId and isStarted still work
	 * while teardown runs.
	 */
	public void shutdown() {
		if(!started){
			logger.log('w', "Trackwise services weren't initialized yet.");
			return;
		}

		stopAgent();
		getApplication().unregisterComponentCallbacks(componentCallbacks);
		sessionCallbacks.onSessionStopped();
		lifecycleHandler.uninstall();
		viewFilters.remove(orchestrator);
		ViewStackManager.reset();
		releaseResources();
		// release() nulls application, so no code after this line may call getApplication().
		release();
		logger.log('i',"Trackwise agent released");
		logger.log('d',"on shutdown - agentLifecycleListeners state %s", lifecycleListeners);
		started = false;
	}
	
	public  void release() {	
		if(instrumentation != null){
			instrumentation.clear();
		}
		
		AppContextHolder.clearContext();
		
		eventProcessor = null;
		componentCallbacks = null;
		configProvider = null;
		sessionWatcher = null;
		recordPolicy = null;
		orchestrator = null;
		screenCapture = null;
		environment = null;
		application=null;
	}

	
	/**
	 * The first time this runs, activityTracker and componentCallbacks may still be null, because
	 * they are created later in startAgent().
	 */
	public final void unregisterCallbacks() {
		getApplication().unregisterActivityLifecycleCallbacks(activityTracker);
		getApplication().unregisterComponentCallbacks(componentCallbacks);
		
	}
	
	public abstract BatchSource createConfigProvider();

	public  AppContext getStateHolder() {
		return stateHolder;
	}

	  /**
	   * scheduler is added twice. The listener set ignores the duplicate, so it is held once.
	   */
	  public void registerListeners() {
		  addLifecycleListener(agentSettings);
		  addLifecycleListener(scheduler);
		  addLifecycleListener(scheduler);
		  addLifecycleListener((MonitorLifecycle) sessionLogger);
		  addLifecycleListener(orchestrator);
		  addLifecycleListener(eventDispatcher);
		  addLifecycleListener((AppContextImpl)stateHolder);
		  addLifecycleListener((ScheduledTaskManager)dataCollector);
		  addLifecycleListener((ServiceHandler) sessionHandler);
		  addLifecycleListener(captureManager);
		  addLifecycleListener(viewTracker);
		  addLifecycleListener(networkMonitor);
		  BatchSource configProvider = this.configProvider;
		  if (configProvider instanceof MonitorLifecycle) {
			  addLifecycleListener((MonitorLifecycle) configProvider);
		  }
		  
		  listenerRegistry.addListener(orchestrator);
		  listenerRegistry.addListener(agentSettings);
		  listenerRegistry.addListener(captureManager);
		  listenerRegistry.addListener((ActivityStopListener) eventProcessor);
	  }

	  	public  abstract void initializeComponents();
	  	
		/**
		 * Returns null before start. When there is no cached id, a new one is generated and stored
		 * as the device id.
		 */
		public  String getSessionId() {
			if (!this.isStarted()) {
				return null;
			}
			
			String sessionId = this.sessionIdGenerator.getCachedSessionId();
			if (sessionId == null) {
				sessionId = this.sessionIdGenerator.generateSessionId();
				((AgentConfig) this.sessionStore).setDeviceId(sessionId);
			}
			
			return sessionId;
		}

	public WeakListenerHolder getSessionListenerHolder() {
		return sessionListenerHolder;
	}

	public  ViewAdapterProvider getEventRecorder(){
			return eventRecorder;
	}
	  

	  
	  @Override
	  public Collection getKeys()
	  {
	    return Config.KEYS;
	  }

	  @Override
	  public void onError(Throwable error)
	  {
	    logger.logException('e', "Startup process for session %s failed, shutting down...", error, sessionIdGenerator.getSessionId());
	    shutdown();
	  }

	  
	  @Override
	  public void execute(){
		  logger.log('e', "Security violation encountered, shutting down.");
		  shutdown();
		  sessionCallbacks.onSessionFailed(new EventError("Security violation encountered, shutting down."));
	  }
	
	  
	  public String getCurrentSessionId(){
			if(this.isStarted()){
				return sessionIdGenerator.getSessionId();
			}
			return null;
		}

}
