/*
 * Attaches a system metrics snapshot to each non-debug event: memory figures sampled in the
 * background, CPU usage and battery level read at event time, and page or text-entry timings for
 * some event types. applyConfig decides which metrics are on and then calls scheduleProfiling,
 * which restarts the periodic CPU and memory tasks. The memory task writes a fresh MemoryState
 * into an atomic reference that process reads without locking, so an event sees the last completed
 * sample, or -1 values before the first one.
 */
package app.capture;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import app.config.Config;
import app.config.ConfigSubscriber;
import app.config.FeatureCapabilities;
import app.deviceinfo.Metrics;
import app.event.EventRecord;
import app.event.EventTypes.EventType;
import app.events.ActionType;
import app.locale.BatteryMonitor;
import app.locale.LocaleUtils;
import logging.Logger;
import logging.LoggerFactory;
import app.monitor.FeatureFlag;
import app.navigation.ServiceLocator;
import app.errors.ProfilingException;
import app.profiling.ProfilingSettings;
import app.scheduler.TaskScheduler;
import app.metrics.ScreenTimerPair;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Provides system information about the currently running system at the given snapshot (e.g. cpu percentage and
 * memory stats).
 */
public class ResourceMonitor extends EventProcessor implements ConfigSubscriber
{
    /**
     * The three switches start true and are reassigned on each applyConfig; CPU also needs the
     * cpuProfiling feature.
     */
    private Boolean cpuEnabled = true;

    private Boolean memoryEnabled = true;

    private Boolean batteryEnabled = true;

    private final Context context;

    private final BatteryMonitor timeSource;

    private final FeatureCapabilities features;

    private final TaskScheduler scheduler;

    private final ProfilingSettings settings;

    /**
     * Latest memory sample, swapped whole by the scheduled task so readers never see a
     * half-updated one.
     */
    private final AtomicReference<MemoryState> state;

    private static final Logger LOG = LoggerFactory.getLogger(ResourceMonitor.class );

    private static final Locale locale = LocaleUtils.getUsLocale();
    private static final String TAG = ResourceMonitor.class.getSimpleName();
    private ActivityManager activityManager;

    public ResourceMonitor(ServiceLocator locator, ProfilingSettings profilerSettings)
    {
        super(locator);
        state = new AtomicReference<MemoryState>(new MemoryState(-1, -1, -1));
        settings = profilerSettings;
        // Services are looked up by numeric id and cast; a wrong service type fails here with a
        // ClassCastException.
        this.timeSource = (BatteryMonitor) locator.getService(23);
        context = (Context) locator.getService(6);
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE );
        this.features = (FeatureCapabilities) locator.getService(12);
        scheduler = (TaskScheduler) locator.getService(10);
    }

    @Override
    public ProcessResult process(EventRecord rawEvent, EventType eventType)
    {
        // Debug events get no metrics snapshot.
        if (eventType == EventType.Debug)
        {
            return ProcessResult.Processed;
        }

        final MemoryState currentState = state.get();
        // Memory values come from the last sample, passed as level, used, free; they stay -1 until
        // the memory task has run, or for good if it is off.
        final Metrics systemState = new Metrics(currentState.level, currentState.used, currentState.free);

        if (cpuEnabled)
        {
            systemState.setCpu(settings.getCpuUsage());
            if (rawEvent.getStartTime() > 0)
            {
                systemState.setCpuTime(rawEvent.getStartTime());
            }
        }

        if (batteryEnabled)
        {
            systemState.setBatteryLevel(timeSource.getBatteryLevel());
        }

        // Only PageUnload and View events add extra fields; every other type keeps just the
        // memory, CPU and battery values.
        switch (eventType)
        {
            case PageUnload:
                final ScreenTimerPair timers = rawEvent.getPageState();
                if (timers != null)
                {
                    final long renderTime = timers.getActivityTimer().getElapsedMs();
                    // Zero or negative elapsed times are left unset rather than recorded.
                    if (renderTime > 0)
                    {
                        systemState.setRenderTime(renderTime);
                    }
                    final long dwellTime = timers.getFragmentTimer().getElapsedMs();
                    if (dwellTime > 0)
                    {
                        systemState.setDwellTime(dwellTime);
                    }
                }
                systemState.setFragmentsMetrics(rawEvent.getAttributes());
                break;
            case View:
                // For a View event the focus time is the event timestamp, and it is set only for
                // SetText actions.
                if (rawEvent.getActionType() == ActionType.SetText)
                {
                    systemState.setFocusTime(rawEvent.getTimestamp());
                }
                break;
        }

        rawEvent.setSessionState(systemState);
        return ProcessResult.Processed;
    }

    @Override
    public Collection getKeys()
    {
        return Config.KEYS;
    }

    @Override
    public void applyConfig(Config config)
    {
        final Config monitorConfig = config.getSection("monitorMetrics");

        cpuEnabled = (Boolean) monitorConfig.getOrDefault( "cpu", true );
        // The config value alone cannot enable CPU sampling; the feature flag must also be on.
        cpuEnabled = cpuEnabled && features.isEnabled(FeatureFlag.cpuProfiling);

        memoryEnabled = (Boolean) monitorConfig.getOrDefault( "memory", true );

        batteryEnabled = (Boolean) monitorConfig.getOrDefault( "battery", true );

        scheduleProfiling();
    }

    /**
     * Total device memory from ActivityManager, stored as the sample's level.
     */
    private long readTotalMemory( )
    {
        final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        return memoryInfo.totalMem;
    }

    private int readTotalPss()
    {
        final Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memInfo);

        if (LOG.isDebugEnabled())
        {
            final String memInfoMessage = String.format(locale, "[dalvikPss : %d; dalvikPrivateDirty : %d; dalvikSharedDirty : %d; nativePss : %d " +
                    "nativePrivateDirty : %d; nativeSharedDirty : %d; nativePrivateDirty : %d; nativeSharedDirty : %d ]"
                    , memInfo.dalvikPss, memInfo.dalvikPrivateDirty, memInfo.dalvikSharedDirty, memInfo.nativePss,
                    memInfo.nativePrivateDirty, memInfo.nativeSharedDirty, memInfo.nativePrivateDirty,
                    memInfo.nativeSharedDirty);
            LOG.log( 'd', "Process Metrics for application %s is %s", context.getPackageName(), memInfoMessage);
        }

        // getTotalPss reports kilobytes, so multiplying by 1024 gives bytes, e.g. 51200 kB becomes
        // 52428800.
        return memInfo.getTotalPss() * 1024;
    }

    /**
     * Both tasks are stopped and the sample reset to -1 first, so a disabled metric leaves no
     * stale values and a re-enabled one starts fresh. CPU sampling also needs
     * settings.isSupported(); memory sampling needs an ActivityManager. A ProfilingException skips
     * only the task that threw it.
     */
    private void scheduleProfiling()
    {
        scheduler.stopTask(TaskScheduler.TaskType.ProfileCpu );
        scheduler.stopTask(TaskScheduler.TaskType.ProfileMemory );
        state.set(new MemoryState( -1, -1, -1));

        if( cpuEnabled && settings.isSupported() )
        {
            try
            {
                scheduler.schedule(new Runnable()
                {
                    public void run()
                    {
                        // The CPU task only samples; process later reads the result through
                        // getCpuUsage.
                        settings.sample();
                    }
                }, TaskScheduler.TaskType.ProfileCpu, 0, 250 );
            }
            catch (ProfilingException e)
            {
                LOG.logException( 'e', "Could not schedule cpu profiling task due to exception", e);
            }
        }

        if (memoryEnabled && activityManager != null)
        {
            try
            {

                scheduler.schedule(new Runnable()
                {
                    public void run()
                    {
                        // Each run replaces the whole sample: total memory, free native heap and
                        // total PSS in bytes.
                        final MemoryState formedState = new MemoryState(readTotalMemory(), Debug.getNativeHeapFreeSize(), readTotalPss() );
                        state.set(formedState);
                        LOG.log( 'd', "calc state=%s", formedState);
                    }
                }, TaskScheduler.TaskType.ProfileMemory , 5, 3000);
            }
            catch (ProfilingException e)
            {
                LOG.logException( 'e', "Could not schedule memory profiling task due to exception", e);
            }
        }
    }

    @Override
    public String toString()
    {
        return TAG;
    }

    /**
     * Measures the state of memory.
     */
    private static class MemoryState
    {
        public final long level;
        public final long free;
        public final int used;

        MemoryState(long level, long free, int used)
        {
            this.level = level;
            this.free = free;
            this.used = used;
        }

        @Override
        public String toString()
        {
            return "MemoryState{" +
                    "level=" + level +
                    ", free=" + free +
                    ", used=" + used +
                    '}';
        }
    }

}
