/*
 * Concrete agent reached through a lazily created singleton. It passes agent type 2, builds the
 * capture pipeline from the service resolver, and supplies a DOM event queue backed by an
 * in-memory queue and a SnapshotTask. configure, initializeComponents, releaseResources and the
 * event start and end callbacks are left empty.
 */
package agent;

import app.event.EventRecord;
import app.event.MemoryEventQueue;
import app.events.BatchSource;
import app.events.DomEventQueue;
import agent.transport.ServiceSessionManager;
import masking.Pipeline;
import masking.Stages;
import app.device.DeviceInfoProvider;

public class DefaultAgent extends AbstractAgent{
    public static AbstractAgent instance;
    
	/**
	 * Synchronized on the class, so concurrent first calls still create a single instance.
	 */
	public static synchronized AbstractAgent getInstance(){
		if(instance == null){
			instance = new DefaultAgent();
		}
	
		return instance;
	}
	
	public DefaultAgent(){
		super(2);
	}
    

	@Override
	public  Stages createCapturer() {
		return Pipeline.createFor(serviceProvider);
	}


	@Override
	public  void releaseResources() {
		
		
	}

	@Override
	public BatchSource createEventQueue(){
		MemoryEventQueue lifecycleQueue = new MemoryEventQueue(); 
		SnapshotTask sampler = new SnapshotTask(DeviceInfoProvider.getDeviceInfo(getApplication()), getLifecycleRegistry());
		
		DomEventQueue eventQueue = new DomEventQueue(getApplication(), sessionIdGenerator, 
				viewStackManager, lifecycleQueue, 
				recordPolicy, sessionSynchronizer, new ServiceSessionManager(application) , taskScheduler,
				sessionState,configLoaderFactory, 
				deviceStateChecker, sampler);

		return eventQueue;
	}



	@Override
	public void configure(StartupSettings source) {
		
	}

	@Override
	public void onEventStarted(EventRecord event) {
		
	}

	@Override
	public void onEventEnded(EventRecord event, long timeTook) {
		
	}

	@Override
	public void initializeComponents() {
		
	}

}
