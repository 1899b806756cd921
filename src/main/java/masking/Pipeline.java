/*
 * Builds and holds the four Stage chains that process event records. Each chain is a singly linked
 * list made with PipelineBuilder: the constructor marks the first processor as a separator, and
 * append links each new stage onto the tail. createFor wires a small set of chains from a
 * ServiceLocator. createFull wires the full set, including masking, gesture, view info and text
 * capture processors. A Pipeline stores only the four heads and returns them through the Stages
 * getters.
 */
package masking;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import agent.WebViewBridge;
import app.capture.ClickmapFeature;
import app.capture.CrashProcessor;
import app.capture.CustomEventFeature;
import app.capture.EditTextProcessor;
import app.capture.EventDataProcessor;
import app.capture.EventProcessor;
import app.capture.ExplorerHandler;
import app.capture.FlutterTreeProcessor;
import app.capture.GestureProcessor;
import app.capture.MaskingRenderer;
import app.capture.PainterSnapshotProcessor;
import app.capture.PassThroughProcessor;
import app.capture.PayloadCaptureHandler;
import app.capture.ReportAttachmentProcessor;
import app.capture.ResourceMonitor;
import app.capture.SessionProcessor;
import app.capture.StruggleDetector;
import app.capture.TextCaptureProcessor;
import app.capture.TouchAdjustProcessor;
import app.capture.TouchExclusionProcessor;
import app.capture.ViewDescriptionProcessor;
import app.capture.ViewEventHandler;
import app.capture.ViewInfoFeature;
import app.capture.ViewTreeCapture;
import app.config.BitmapCacheConfig;
import app.event.MetricsCache;
import app.monitor.ViewPropertyHelper;
import app.navigation.ServiceLocator;
import app.navigation.ViewStackManager;
import app.recording.EventRecorder;
import app.scheduler.LooperMainThreadChecker;
import app.scheduler.UiThreadExecutor;
import app.agent.KeyValueSink;
import support.InstanceFactory;
import agent.transport.MetadataStore;
import traversal.TraversalConfig;

/**
 * Holds four chain heads, given to the constructor in the order start, end, last, first.
 */
public class Pipeline implements Stages {
    /**
     * Only heads are stored; later stages are reached through Stage.getNext, and one stage object
     * can sit in several chains at once.
     */
    public final Stage first;
    public final Stage start;
    public final Stage end;
    public final Stage last;

    public Pipeline(Stage start, Stage end, Stage last, Stage first) {
        this.start = start;
        this.end = end;
        this.last = last;
        this.first = first;
    }

    public static Stages createFor(ServiceLocator serviceLocator) {
        // Both ViewDescriptionProcessor instances built below receive this same AtomicBoolean.
        AtomicBoolean atomicBoolean = new AtomicBoolean();
        // create is called once per ResourceMonitor, so the two monitors get separate results.
        InstanceFactory instanceFactory = new InstanceFactory();
        ResourceMonitor resourceMonitor = new ResourceMonitor(serviceLocator, instanceFactory.create());
        // Services are fetched by integer id and cast, so a mismatched id fails here with
        // ClassCastException.
        KeyValueSink keyValueSink = (KeyValueSink) serviceLocator.getService(32);
        PipelineBuilder sessionChain = new PipelineBuilder(new SessionProcessor(serviceLocator)).append(new CustomEventFeature(keyValueSink)).append(resourceMonitor).append(new ReportAttachmentProcessor(serviceLocator));
        // sharedMonitor is one node that ends both the crash and description chains; nothing is
        // appended after it, so no builder changes its next.
        ResourceMonitor sharedMonitor = new ResourceMonitor(serviceLocator, instanceFactory.create());
        PipelineBuilder crashChain = new PipelineBuilder(new CrashProcessor(serviceLocator)).append(sharedMonitor);
        PipelineBuilder descriptionChain = new PipelineBuilder(new ViewDescriptionProcessor(atomicBoolean)).append(sharedMonitor);
        // the returned builder is not used
        new PipelineBuilder(new ViewDescriptionProcessor(atomicBoolean)).append(sharedMonitor);
        // Resulting wiring: start is ViewDescriptionProcessor then sharedMonitor; end is a lone
        // PassThroughProcessor; last is CrashProcessor then sharedMonitor; first is
        // SessionProcessor, CustomEventFeature, resourceMonitor, then ReportAttachmentProcessor.
        return new Pipeline(descriptionChain.getHead(), new PassThroughProcessor(), crashChain.getHead(), sessionChain.getHead());
    }

    /**
     * Resulting wiring: start is mainChain, end is gestureChain, last is crashChain and first is
     * customChain. Each chain begins with its own SessionProcessor, which its builder marks as a
     * separator.
     */
    public static Stages createFull(ServiceLocator serviceLocator, BitmapCacheConfig bitmapCacheConfig, MaskingRenderer maskingRenderer, boolean includeContentDescriptionFallbacks, boolean viewRelativeSearch) {
        ViewPropertyHelper viewPropertyHelper = (ViewPropertyHelper) serviceLocator.getService(7);
        WebViewBridge webViewBridge = (WebViewBridge) serviceLocator.getService(21);
        KeyValueSink keyValueSink = (KeyValueSink) serviceLocator.getService(32);
        InstanceFactory instanceFactory = new InstanceFactory();
        ViewStackManager viewStackManager = (ViewStackManager) serviceLocator.getService(2);
        EventRecorder eventRecorder = (EventRecorder) serviceLocator.getService(16);
        MetricsCache metricsCache = (MetricsCache) serviceLocator.getService(19);
        MetadataStore metadataStore = (MetadataStore) serviceLocator.getService(3);
        ViewTreeCapture viewTreeCapture = (ViewTreeCapture) serviceLocator.getService(33);
        UiThreadExecutor uiThreadExecutor = (UiThreadExecutor) serviceLocator.getService(9);
        // One SensitiveViewFinder, with a fresh HashMap, is shared by PainterSnapshotProcessor,
        // TextCaptureProcessor and both ViewInfoFeature instances.
        SensitiveViewFinder sensitiveViewFinder = new SensitiveViewFinder(TraversalConfig.getInstance().getViewTraverser(), viewPropertyHelper, new HashMap(), keyValueSink);
        // This single ResourceMonitor is appended to all four chains. Because append sets the
        // tail's next, each later builder re-points its next. After customChain is built, every
        // chain runs from resourceMonitor into customChain's ReportAttachmentProcessor.
        ResourceMonitor resourceMonitor = new ResourceMonitor(serviceLocator, instanceFactory.create());
        AtomicBoolean atomicBoolean = new AtomicBoolean();
        // Stages run in append order. GestureProcessor and ViewInfoFeature here are separate
        // instances from those in gestureChain.
        PipelineBuilder mainChain = new PipelineBuilder(new SessionProcessor(serviceLocator)).append(new PainterSnapshotProcessor(maskingRenderer, bitmapCacheConfig, serviceLocator, sensitiveViewFinder, new LooperMainThreadChecker())).append(new TouchExclusionProcessor(metadataStore, viewTreeCapture, uiThreadExecutor, TraversalConfig.getInstance().getGestureTraverser())).append(new FlutterTreeProcessor(viewTreeCapture, uiThreadExecutor)).append(new GestureProcessor(serviceLocator, webViewBridge, TraversalConfig.getInstance().getGestureTraverser(), eventRecorder)).append(new StruggleDetector(serviceLocator)).append(new TouchAdjustProcessor(serviceLocator, viewRelativeSearch)).append(new ViewInfoFeature(serviceLocator, TraversalConfig.getInstance().getViewInfoTraverser(), TraversalConfig.getInstance().getViewTraverser(), sensitiveViewFinder, includeContentDescriptionFallbacks, viewRelativeSearch)).append(new ClickmapFeature(serviceLocator, TraversalConfig.getInstance().getViewTraverser())).append(new EditTextProcessor(serviceLocator, viewStackManager)).append(new TextCaptureProcessor(sensitiveViewFinder, TraversalConfig.getInstance().getViewTraverser(), serviceLocator)).append(new ViewDescriptionProcessor(atomicBoolean)).append(new ExplorerHandler()).append(new PayloadCaptureHandler()).append(new EventDataProcessor(metricsCache)).append(resourceMonitor).append(new ReportAttachmentProcessor(serviceLocator));
        PipelineBuilder crashChain = new PipelineBuilder(new SessionProcessor(serviceLocator)).append(new CrashProcessor(serviceLocator)).append(new EventDataProcessor(metricsCache)).append(resourceMonitor).append(new ReportAttachmentProcessor(serviceLocator));
        PipelineBuilder gestureChain = new PipelineBuilder(new SessionProcessor(serviceLocator)).append(new GestureProcessor(serviceLocator, webViewBridge, TraversalConfig.getInstance().getGestureTraverser(), eventRecorder)).append(new ViewInfoFeature(serviceLocator, TraversalConfig.getInstance().getViewInfoTraverser(), TraversalConfig.getInstance().getViewTraverser(), sensitiveViewFinder, includeContentDescriptionFallbacks, viewRelativeSearch)).append(new ViewEventHandler()).append(resourceMonitor).append(new ReportAttachmentProcessor(serviceLocator));
        PipelineBuilder customChain = new PipelineBuilder(new SessionProcessor(serviceLocator)).append(new EventDataProcessor(metricsCache)).append(new CustomEventFeature(keyValueSink)).append(resourceMonitor).append(new ReportAttachmentProcessor(serviceLocator));
        return new Pipeline(mainChain.getHead(), gestureChain.getHead(), crashChain.getHead(), customChain.getHead());
    }

    @Override // masking.Stages
    public Stage getFirst() {
        return this.first;
    }

    @Override // masking.Stages
    public Stage getLast() {
        return this.last;
    }

    @Override // masking.Stages
    public Stage getEnd() {
        return this.end;
    }

    @Override // masking.Stages
    public Stage getStart() {
        return this.start;
    }

    public static class PipelineBuilder {
        /**
         * head changes only through reset; tail is the node the next append links after.
         */
        public Stage head;
        public Stage tail;

        /**
         * The head must be an EventProcessor, because markSeparator is called on it after reset
         * has made it both head and tail.
         */
        public PipelineBuilder(EventProcessor eventProcessor) {
            reset(eventProcessor);
            eventProcessor.markSeparator();
        }

        public final void reset(Stage stage) {
            this.head = stage;
            this.tail = stage;
        }

        /**
         * With a null head the stage starts the chain; otherwise it is linked after the tail and
         * becomes the new tail. The appended stage's own next is left untouched, and the builder
         * is returned so calls can be chained.
         */
        public PipelineBuilder append(Stage stage) {
            if (this.head == null) {
                reset(stage);
            } else {
                this.tail.setNext(stage);
                this.tail = stage;
            }
            return this;
        }

        public Stage getHead() {
            return this.head;
        }
    }
}
