/*
 * Takes snapshot bitmaps for the event types registered in the constructor. process runs a chain
 * of checks: screen rules, throttling, the top window and background state. It then takes a
 * painter under a lock with a timeout and runs the action for the event type. That action draws
 * the visible elements on the UI thread through UiThreadSnapshot and applies masks. Masks are
 * applied on the UI thread when a visible float window is present, and otherwise afterwards in
 * captureWithTimeout. captureWithTimeout writes per-capture fields that process reads and clears
 * in its finally block while it still holds the lock.
 */
package app.capture;

import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.config.BitmapCacheConfig;
import app.config.Config;
import app.config.ConfigSubscriber;
import app.config.ResolutionSpec;
import app.deviceinfo.DeviceInfo;
import app.errors.AbortException;
import app.errors.HookException;
import app.event.EventRecord;
import app.event.EventTypes;
import app.event.TextInfo;
import app.locale.CollectionUtils;
import app.locale.EnumUtils;
import app.locale.ResultCallback;
import app.locale.Transformer;
import logging.Logger;
import logging.LoggerFactory;
import app.monitor.ScreenPrivacyRules;
import app.monitor.ViewPropertyHelper;
import app.navigation.ServiceLocator;
import app.navigation.ViewStackManager;
import app.scheduler.UiThreadExecutor;
import app.scheduler.UiThreadExecutorImpl;
import app.metrics.DeviceStateChecker;
import app.metrics.ScreenNameTracker;
import views.ViewUtils;
import masking.PlatformHandler;
import masking.SensitiveViewFinder;
import masking.ViewNode;
import window.hook.RenderableView;

/**
 * getKeys declares the configuration keys this subscriber receives, and applyConfig turns them
 * into the toggles, delay and mode read by process.
 */
public class PainterSnapshotProcessor extends EventProcessor implements ConfigSubscriber {
	public static final Logger logger = LoggerFactory.getLogger
			(PainterSnapshotProcessor.class);
	public final PainterFactory painterFactory;
	public final BitmapCacheConfig canvasProvider;
	public final ViewStackManager appState;
	/**
	 * Serializes captures. process holds it from prepareCanvas through its finally block, and it
	 * also guards cpuProcessTime, floatWindowMasked and rootViews, which only the lock holder
	 * writes or clears.
	 */
	public final Lock painterLock = new ReentrantLock();
	public final SensitiveViewFinder viewFinder;
	/**
	 * Maps an event type to its SnapshotAction and is filled once in the constructor; process
	 * returns Processed without capturing for any type that has no entry.
	 */
	public final Map actionsByEvent = new HashMap();
	// views masked in the last snapshot
	public final Collection maskViews = Collections
			.synchronizedList(new ArrayList());
	public final UiThreadExecutor uiThreadExecutor;
	/**
	 * Taken from deviceInfo.getDeviceLevel() and used only as the first key into
	 * canvasProvider.getSpec.
	 */
	public final int displayId;
	/**
	 * 700 ms by default, the same value applyConfig derives from its 0.7 second fallback.
	 */
	public float minimumDelayMillis = 0.7f * 1000f;
	public boolean snapshotEnabled = true;
	public boolean flutterRenderingEnabled = true;
	/**
	 * With All, every touch is captured; with Load, a touch is captured only when
	 * appState.consumeActivityChanged() returns true.
	 */
	public SnapshotMode snapshotMode = SnapshotMode.All;
	/**
	 * When false, hasFloatWindowIn always reports false, so masks are always applied after the UI
	 * action in captureWithTimeout.
	 */
	public boolean maskOnUiThread = true;
	/**
	 * The UI action duration copied by captureWithTimeout, written onto the event as its start
	 * time and reset to 0 by the lock holder.
	 */
	public long cpuProcessTime = 0;
	public boolean asterisksMode;
	public final DeviceStateChecker snapshotThreshold;
	/**
	 * The draw log of the last UI action. It stays null when captureWithTimeout did not run under
	 * the current lock, and process uses that to decide whether to attach the older mask views.
	 */
	public Collection rootViews;
	public final UiThreadExecutor.MainThreadChecker mainThreadChecker;
	public boolean floatWindowMasked = false;
	public final PlatformHandler unmaskFinder;
	public final ScreenNameTracker screenStateStore;
	/**
	 * Advanced only when a touch or web event passes the throttle in shouldTakeSnapshot.
	 */
	public long lastSnapshotTime = 0;

	public PainterSnapshotProcessor(PainterFactory painterFactory,
									BitmapCacheConfig canvasProviderParam,
									ServiceLocator serviceLocator,
									SensitiveViewFinder viewFinder,
									UiThreadExecutor.MainThreadChecker mainThreadChecker) {
		super(serviceLocator);
		this.painterFactory = painterFactory;
		canvasProvider = canvasProviderParam;
		this.viewFinder = viewFinder;
		// Services are looked up by numeric id and cast, so each id must resolve to the matching
		// type.
		this.appState = (ViewStackManager) context.getService(1);
		snapshotThreshold = (DeviceStateChecker) context.getService(25);
		uiThreadExecutor = (UiThreadExecutor) context.getService(9);
		DeviceInfo deviceInfo = (DeviceInfo) context.getService(13);
		displayId = deviceInfo.getDeviceLevel();
		this.mainThreadChecker = mainThreadChecker;
		unmaskFinder = new PlatformHandler(context);
		screenState = (ViewPropertyHelper) context
				.getService(7);
		screenStateStore = (ScreenNameTracker) context.getService(28);
		// Shared by Activity, Fragment, StartScreenName and Dialog events and captures without any
		// mode check; it reports BitmapTaken only when the UI action finished.
		SnapshotAction screenAction = new SnapshotAction() {
			@Override
			public SnapshotResult capture(EventRecord e, PainterFactory.Painter p)
					throws AbortException {
				if (captureWithTimeout(p, e)) {
					return SnapshotResult.BitmapTaken;
				}
				return SnapshotResult.BitmapNotTaken;
			}
		};
		actionsByEvent.put(EventTypes.EventType.Touch, new SnapshotAction() {
			@Override
			public SnapshotResult capture(EventRecord e, PainterFactory.Painter p)
					throws AbortException {
				// touch events are only captured when the snapshot mode allows it
				if (isSnapshotModeAllowed()) {
					if (captureWithTimeout(p, e)) {
						return SnapshotResult.BitmapTaken;
					}
					return SnapshotResult.BitmapNotTaken;
				} else {
					logger.log('d', "Touch event should be ignored");
					return SnapshotResult.BitmapNotTaken;
				}
			}
		});
		actionsByEvent.put(EventTypes.EventType.Activity, screenAction);
		actionsByEvent.put(EventTypes.EventType.Fragment, screenAction);
		actionsByEvent.put(EventTypes.EventType.StartScreenName, screenAction);
		actionsByEvent.put(EventTypes.EventType.Dialog, screenAction);
	}

	public final ViewPropertyHelper screenState;

	/**
	 * Turns each masked ViewNode into its TextInfo; captureWithTimeout uses it to build the hidden
	 * elements of an event.
	 */
	public final Transformer viewElementMapper = new Transformer() {
		public TextInfo toTextInfo(ViewNode input) {
			return input.getTextInfo();
		}

		@Override
		public Object apply(Object input) {
			return toTextInfo((ViewNode) input);
		}
	};

	/**
	 * Null or empty input leaves the previous views in place, so maskViews holds the last
	 * non-empty set. The lock on the list makes clear and addAll one step against attachMaskViews
	 * reading it.
	 */
	public final void replaceMaskViews(Collection views) {
		if (!CollectionUtils.isNullOrEmpty(views)) {
			synchronized (maskViews) {
				maskViews.clear();
				maskViews.addAll(views);
			}
		}
	}

	public final void attachMaskViews(EventRecord event) {
		// with forced masking rules the previously masked views are attached to the event
		if (event.getScreenRules().isForcedRules()) {
			synchronized (maskViews) {
				event.addHiddenElements(maskViews);
			}
		}
	}

	/**
	 * Both conditions are needed: level 2 with asterisksMode on gives false, and level 3 with it
	 * off also gives false.
	 */
	public boolean shouldUseAsterisks(ScreenPrivacyRules masking) {
		return masking.getLevel() == 3 && asterisksMode;
	}

	/**
	 * A caller on the main thread waits at most 20 ms for a capture already running, while other
	 * threads may wait up to 500 ms.
	 */
	public final int getLockTimeoutMillis() {
		if (mainThreadChecker.isMainThread()) {
			return 20;
		} else {
			return 500;
		}
	}

	/**
	 * Any mode other than All or Load falls through to FALSE.
	 */
	public final Boolean isSnapshotModeAllowed() {
		if (SnapshotMode.All == snapshotMode) {
			return Boolean.TRUE;
		} else {
			if (SnapshotMode.Load == snapshotMode) {
				return this.appState.consumeActivityChanged();
			}
		}
		return Boolean.FALSE;
	}

	@Override
	public ProcessResult process(EventRecord event, EventTypes.EventType eventType) {
		ScreenNameTracker.ScreenNamesState activity;
		// Only the event types registered in the constructor are captured; for every other type
		// the event is left untouched.
		if (actionsByEvent.containsKey(eventType)) {
			activity = screenStateStore.getScreenNamesState();
		} else {
			logger
					.log('d',
							"Event due to trigger method %s should not be handled by the snapshot processor",
							eventType);
			return ProcessResult.Processed;
		}
		// refresh the screen state and its masking rules when it changed
		if (!event.getScreenNames().equals(activity)) {
			event.setScreenNames(activity);
			event.setScreenRules(screenState.getScreenRules(activity));
		}
		// A high-level rule marks the event finished and stops before any throttling or drawing.
		if (event.getScreenRules().isHighLevel()) {
			logger
					.log('d',
							"Excluding snapshot on screen state %s as sensitive screen configuration forbid it",
							event.getScreenNames());
			event.markFinished();
			return ProcessResult.Processed;
		}
		// shouldTakeSnapshot advances the throttle clock even when a later check in this method
		// rejects the event.
		if (!shouldTakeSnapshot(eventType)) {
			logger.log('d', "Snapshot should not be taken for this session");
			return ProcessResult.Processed;
		}
		View topView = appState.getTopWindowView();
		if (topView == null) {
			logger
					.log('w', "Current application root view is null, can't take screenshot");
			return ProcessResult.Processed;
		}
		// A background app gives Discard rather than Processed, unlike the earlier rejections.
		if (appState.isBackground()) {
			logger
					.log('w',
							"Taking snapshot when application is in the background is not allowed. event %s is rejected",
							eventType);
			return ProcessResult.Discard;
		}
		// The spec depends on the display id and the event type. Its frame info is set before
		// locking, so events that lose the lock still carry it.
		ResolutionSpec config = canvasProvider.getSpec(displayId,
				event.getEventType());
		event.setFrameInfo(config);
		// Records whether this call owns painterLock, so the finally block only resets shared
		// state and unlocks when it does.
		boolean hasPermit = false;
		PainterFactory.Painter p = null;
		try {
			try {
				hasPermit = painterLock.tryLock(getLockTimeoutMillis(),
						TimeUnit.MILLISECONDS);
				if (!hasPermit) {
					logger.log('e', "could not acquire lock for painter");
					event.putProperty("snapshotPainter", "Could not acquire lock for painter");
					return ProcessResult.Processed;
				}
				boolean useAsterisks = shouldUseAsterisks(event
						.getScreenRules());
				// The canvas covers the full top view, scaled by the spec; asterisks mode is
				// decided per event from its screen rules.
				p = painterFactory.prepareCanvas(topView
								.getWidth(),
						topView.getHeight(),
						canvasProvider.getPixelConfig(), config.getScale(),
						useAsterisks);
			} catch (IllegalStateException e) {
				logger.log('e', "painter is already in process, Snapshot should not be taken for this event");
				event.putProperty("snapshotPainter", "painter is already in process, Snapshot is not taken for this event");
				return ProcessResult.Processed;
			} catch (InterruptedException e) {
				logger.logException('e', "could not acquire lock for painter", e);
				event.putProperty("snapshotPainter", "could not acquire lock for painter, error = " + e.getMessage());
				return ProcessResult.Processed;
			}
			if (logger.isDebugEnabled()) {
				logScaleFactor(topView.getWidth(),
						topView.getHeight(), config.getScale());
			}
			SnapshotResult result;
			try {
				// The cast cannot miss, because the key was checked at the start of the method.
				result = ((SnapshotAction) actionsByEvent
						.get(eventType)).capture(event, p);
				if (!CollectionUtils.isNullOrEmpty(rootViews)) {
					event.putProperty("root_views", rootViews.toString());
				}
			} catch (AbortException e) {
				logger.logException('e',
						"Snapshot was aborted, this event won't have a snapshot",
						e);
				return ProcessResult.Processed;
			} catch (HookException e) {
				logger
						.logException('e',
								"Failed to run action on UI thread, this event won't have a snapshot",
								e);
				return ProcessResult.Processed;
			} catch (Exception e) {
				logger.logException('e', "Failed taking snapshot", e);
				logger.log('i', "Recycling painter object");
				painterFactory.reset();
				return ProcessResult.Discard;
			}
			if (SnapshotResult.Failure == result) {
				logger.log('w', "Failed to take a snapshot !!");
				return ProcessResult.Discard;
			} else {
				// A trusted event is not compressed even when a bitmap was taken.
				if (SnapshotResult.BitmapNotTaken == result
						|| event.isTrusted()) {
					logger.log('d', "Snapshot should not be taken for this event");
					return ProcessResult.Processed;
				}
			}
			// Compression uses the spec quality, and markCompleted later stops the finally block
			// from attaching the older mask views.
			event.setSnapshot(p.compressToJpeg(config.getQuality()));
			event.markCompleted();
			// Slow captures are logged together with the view stack and whether masking ran on the
			// UI thread.
			if (cpuProcessTime > snapshotThreshold.getCpuThreshold()) {
				logger
						.log('s',
								"cpu process time for event %s took %d which exceed threshold of %d. Screen Hierarchy: %s. maskOnUiThread: %b",
								event.describe(),
								Long.valueOf(cpuProcessTime),
								Long.valueOf(snapshotThreshold
										.getCpuThreshold()),
								appState.describeViewStack(), Boolean
										.valueOf(floatWindowMasked));
			}
		} finally {
			// This must come before cpuProcessTime is reset a few lines below, or the event would
			// always record 0. Without the lock the time belongs to another capture.
			event.setStartTime(hasPermit ? cpuProcessTime : 0);
			// The painter is finished on every exit path once it was prepared; a failure there
			// resets the factory.
			if (p != null) {
				try {
					p.finish();
				} catch (Exception e) {
					logger.logException('e', "Exception when trying to recycle painter object", e);
					logger.log('i', "Recycling painter object");
					painterFactory.reset();
				}
			}
			// Events that got no snapshot still carry the views masked in the previous snapshot,
			// when forced rules apply. Events that went through captureWithTimeout (it sets
			// rootViews) already had their own hidden elements added there.
			if (!event.isCompleted() && (!hasPermit || rootViews == null)) {
				attachMaskViews(event);
			}
			// Only the lock holder clears the per-capture fields, so a call that timed out never
			// wipes another capture's state. Unlocking comes last.
			if (hasPermit) {
				cpuProcessTime = 0;
				floatWindowMasked = false;
				rootViews = null;
				painterLock.unlock();
			}
		}
		return ProcessResult.Processed;
	}

	@Override
	public Collection getKeys() {
		return Config.KEYS;
	}

	public interface SnapshotAction {
		SnapshotResult capture(EventRecord e, PainterFactory.Painter p)
				throws AbortException;
	}

	/**
	 * Asterisks mode forces level 1, so filterMaskViews leaves text nodes unmasked; otherwise the
	 * strategy comes from the rules.
	 */
	public final int resolveMaskLevel(ScreenPrivacyRules rules) {
		return (shouldUseAsterisks(rules)) ?
				1 : rules.getMaskStrategy();
	}

	@Override
	public void applyConfig(Config config) {
		minimumDelayMillis = 1000f * config.getOrDefault(
				"minimumSecondsDelayBetweenSnapshot", 0.7f).floatValue();
		snapshotEnabled = ((Boolean) config.getOrDefault("takeSnapshot",
				Boolean.TRUE)).booleanValue();
		flutterRenderingEnabled = ((Boolean) config.getOrDefault("enableFlutterRendering",
				Boolean.TRUE)).booleanValue();
		maskOnUiThread = ((Boolean) config.getOrDefault("maskOnUIThread",
				Boolean.TRUE)).booleanValue();
		asterisksMode = ((Boolean) config.getOrDefault("asterisksOnTextualMaskingMode",
				Boolean.FALSE)).booleanValue();
		// The mode is looked up by enum name, for example "Load".
		snapshotMode = (SnapshotMode) EnumUtils.findEnumByName(SnapshotMode.class, (String) config
				.getOrDefault("snapshotMode", SnapshotMode.All.name()));
	}

	/**
	 * Returning null means the node gets no mask rect, because filterMaskViews keeps only non-null
	 * results.
	 */
	public static class MaskBoundsFilter implements Transformer {
		public final int filterMode;

		public MaskBoundsFilter(int modeValue) {
			filterMode = modeValue;
		}

		/**
		 * Examples: in mode 1 a node with text "abc" gives null; in mode 0 a node with that text
		 * and no group gives its bounds; a node with empty text gives its bounds in both modes.
		 */
		public Rect getMaskBounds(ViewNode node) {
			// nodes without text are always masked; in mode 0 so are nodes that are not exempt
			if (filterMode != 0 || node.getSelector().hasGroup()) {
				if (!TextUtils.isEmpty(node.getText())) {
					return null;
				}
			}
			return node.getBounds();
		}

		@Override
		public Object apply(Object input) {
			return getMaskBounds((ViewNode) input);
		}
	}

	public static final MaskBoundsFilter FILTER_ZERO = new MaskBoundsFilter(0);
	public static final MaskBoundsFilter FILTER_ONE = new MaskBoundsFilter(1);
	/** Every found node's bounds: the mask rects that text capture and view info treat as masked. */
	public static final Transformer plainMaskFilter = new Transformer() {
		@Override
		public Object apply(Object input) {
			return ((ViewNode) input).getBounds();
		}
	};

	/**
	 * @param filterMode - int
	 * @param views      - Collection
	 * @return Collection
	 */
	public final Collection filterMaskViews(int filterMode, Collection views) {
		// Every non-zero mode selects FILTER_ONE, so a level of 2 filters exactly like 1.
		return CollectionUtils.mapNonNull(views,
				(filterMode == 0) ? FILTER_ZERO : FILTER_ONE);
	}

	/**
	 * @param unMaskViews - Collection
	 * @return HashMap
	 */
	public final Map buildUnmaskMap(Collection unMaskViews) {
		Map result = new HashMap();
		if (!CollectionUtils.isNullOrEmpty(unMaskViews)) {
			logger.log('d', "received array of unMaskViews size: %s",
					unMaskViews.size());
			for (Iterator iterator = unMaskViews.iterator(); iterator.hasNext(); ) {
				ViewNode node = (ViewNode) iterator.next();
				if (TextUtils.isEmpty(node.getText())) {
					continue;
				}
				result.put(ViewUtils.textHash(node.getText().toCharArray()),
						node.getSelector());
			}
		}
		return result;
	}

	public enum SnapshotMode {
		Load,
		All;
	}

	public enum SnapshotResult {
		BitmapTaken, BitmapNotTaken, Failure;
	}

	/**
	 * Integer division truncates the result. For example, 1080 by 2400 at scale 2 is logged as
	 * height 1200 and width 540.
	 */
	public final void logScaleFactor(int screenWidth, int screenHeight,
								int scaleFactor) {
		logger.log('d', "Scale factor %d", Integer.valueOf(scaleFactor));
		logger.log('d', "Current Screen size (width : %d, height : %d)",
				Integer.valueOf(screenWidth), Integer.valueOf(screenHeight));
		logger.log('d', "after scale factor Height : %d, Width : %d",
				Integer.valueOf((screenHeight / scaleFactor)),
				Integer.valueOf((screenWidth / scaleFactor)));
	}

	@Override
	public String toString() {
		return PainterSnapshotProcessor.class.getSimpleName();
	}

	/**
	 * A null clipBounds passes 0 by 0. The filtered rects are added to the event as pending items
	 * before they are drawn, and the painter takes height before width.
	 */
	public final void applyMaskToViews(EventRecord event, PainterFactory.Painter painter,
								  int level, Collection views, boolean clip, Rect clipBounds) {
		Collection masks = filterMaskViews(level, views);
		int screenWidth = 0;
		int screenHeight = 0;
		if (clipBounds != null) {
			screenWidth = clipBounds.width();
			screenHeight = clipBounds.height();
		}
		event.addPendingItems(masks);
		painter.drawRectsScaled(masks, clip, screenHeight,
				screenWidth);
	}

	/**
	 * This blocks for at most 10000 ms on the UI action. The result is false unless runAction
	 * reached its end or an async draw reported success. A timeout leaves it false through
	 * onTimeout().
	 */
	public final boolean captureWithTimeout(PainterFactory.Painter painter, EventRecord event) throws AbortException {
		UiThreadSnapshot action = new UiThreadSnapshot(painter, event);
		// Blocks the calling thread until the UI action signals completion or 10000 ms pass.
		uiThreadExecutor.runAndWait(action, 10000);
		// without a float window the masks are applied here instead of on the UI thread
		if (!action.getFloatWindow()) {
			// Unmask maps collected on the UI thread are resolved into views here, and a fresh
			// search adds their sensitive nodes. Each pair resets the target view, so the last
			// pair's view remains.
			if (!CollectionUtils.isNullOrEmpty(action.getUnmaskPairs())) {
				for (Iterator iterator = action.getUnmaskPairs().iterator(); iterator.hasNext(); ) {
					Pair pair = (Pair) iterator.next();
					View rootView = unmaskFinder.resolveView((Map) pair.first);
					event.setTargetView(rootView);
					Collection found = viewFinder.collectFresh(event.getScreenRules(), rootView, ((Boolean) pair.second).booleanValue());
					action.maskedViews.addAll(found);
				}
			}

			// On this path the clip flag is asyncPending alone, while the UI thread path also
			// requires clip bounds.
			applyMaskToViews(event, painter,
					resolveMaskLevel(event.getScreenRules()),
					action.maskedViews,
					action.asyncPending,
					action.clipBounds);
		}
		// The masked views become the stored set for later events and are also added to this event
		// as hidden elements.
		Collection masked = CollectionUtils.mapNonNull(
				action.maskedViews, viewElementMapper);
		replaceMaskViews(masked);
		event.addHiddenElements(masked);
		// These fields are read and reset by process before it releases the lock.
		cpuProcessTime = action.getDurationMillis();
		floatWindowMasked = action.floatWindow;
		rootViews = action.drawLog;
		return action.isFinished();
	}

	/**
	 * Draws the visible view elements into the painter on the UI thread.
	 */
	public class UiThreadSnapshot implements
			UiThreadExecutor.UiAction {
		/**
		 * A HashSet, so a node found for several windows is masked once.
		 */
		public final Collection maskedViews;
		public final PainterFactory.Painter painter;
		public final EventRecord event;
		public volatile boolean finished = false;
		public volatile long durationMillis = 0;
		public boolean floatWindow;
		// set when an element is drawn asynchronously and signals completion itself
		public boolean asyncPending = false;
		public Rect clipBounds;
		/**
		 * One line per visible or invisible element; Flutter elements that are excluded get no
		 * line.
		 */
		public final Collection drawLog = new ArrayList();
		/**
		 * Pairs of an unmask map and the element's floating flag; captureWithTimeout resolves them
		 * only when no float window was found.
		 */
		public final Collection unmaskPairs;

		public UiThreadSnapshot(PainterFactory.Painter p, EventRecord e) {
			painter = p;
			event = e;
			maskedViews = new HashSet();
			unmaskPairs = new HashSet();
		}

		// called when the UI action did not finish in time
		@Override
		public void onTimeout() {
			// Marking the event finished and forcing false makes the capture report
			// BitmapNotTaken.
			event.putProperty("Flutter_NewSnapshotProcessor_2", "timeout!!");
			event.markFinished();
			finished = false;
		}

		/**
		 * @param event
		 * @param view
		 * @param unmaskMap
		 * @param rd
		 * @param level
		 */
		public void addMaskedView(EventRecord event, android.view.View view,
								  Map unmaskMap, RenderableView rd, int level) {
			// Cached per element hash. With a float window the masks are drawn at once; otherwise
			// the unmask map is kept in unmaskPairs for captureWithTimeout.
			Collection drawableViews = viewFinder.collectCached(event.getScreenRules(), view, rd.isFloating(), rd.hashCode());
			// with a float window the masks are applied right away on the UI thread
			if (floatWindow) {
				if (unmaskMap != null) {
					View rootView = unmaskFinder.resolveView(unmaskMap);
					event.setTargetView(rootView);
					Collection found = viewFinder.collectFresh(event.getScreenRules(), rootView, rd.isFloating());
					drawableViews.addAll(found);
				}
				// Clipping applies only when the element has clip bounds and also draws
				// asynchronously.
				boolean clip = rd.getClipBounds() != null && rd.isAsyncDraw();
				applyMaskToViews(event, painter, level, drawableViews, clip, rd.getClipBounds());
			}
			maskedViews.addAll(drawableViews);
			if (unmaskMap != null) {
				unmaskPairs.add(new Pair(unmaskMap, rd.isFloating()));
			}
		}

		/**
		 * Returns true at the first element that is both floating and visible; an empty collection
		 * gives false.
		 */
		public final boolean hasFloatWindowIn(Collection elements) {
			if (!maskOnUiThread) {
				return false;
			}
			for (Iterator iterator = elements.iterator(); iterator.hasNext(); ) {
				RenderableView element = (RenderableView) iterator.next();
				if (element.isFloating() && element.isVisible()) {
					logger.log(
							'i',
							"About to mask on UI thread as window hierarchy contains at least 1 float window. hierarchy depth: %d. float window %s",
							Integer.valueOf(elements.size()), element);
					return true;
				}
			}
			return false;
		}

		public boolean getFloatWindow() {
			return this.floatWindow;
		}

		public Collection getUnmaskPairs() {
			return unmaskPairs;
		}

		public long getDurationMillis() {
			return durationMillis;
		}

		public boolean isFinished() {
			return finished;
		}

		@Override
		public void runAction(UiThreadExecutorImpl.Completion callback) {
			long start = System.currentTimeMillis();
			long duration = System.currentTimeMillis() - start;
			try {
				// For each visible element it sets up unmasking or encryption, draws, collects an
				// unmask map and records its masks.
				Collection toMask = appState.getVisibleElements();
				int level = resolveMaskLevel(event.getScreenRules());
				floatWindow = hasFloatWindowIn(toMask);
				for (Iterator iterator = toMask.iterator(); iterator.hasNext(); ) {
					final RenderableView androidView = (RenderableView) iterator.next();
					String androidViewName = null;
					// toString is guarded so that one bad element cannot stop the loop.
					try {
						androidViewName = androidView.toString();
					} catch (Exception e) {
						logger.log('e',
								"Exception when trying to run toString on drawable view element of type %s",
								androidView.getTypeName());
						androidViewName = String.format("toString Drawable view element of type %s",
										androidView.getTypeName());
					}
					if (androidView.isVisible()) {
						View view = androidView.getWindowView();
						// Asterisks mode and forced rules are exclusive; asterisks mode wins when
						// both hold.
						if (shouldUseAsterisks(event.getScreenRules())) {
							Collection rawCollections = viewFinder.collectDefault(event.getScreenRules(), androidView.getWindowView(), androidView.isFloating());
							Map unmaskViews = buildUnmaskMap(rawCollections);
							painter.unmaskViews(unmaskViews);
						} else if (event.getScreenRules().isForcedRules()) {
							Collection rawCollections = viewFinder.collectWithOverlap(event.getScreenRules(), androidView.getWindowView(), androidView.isFloating());
							Map cipherViews = buildUnmaskMap(rawCollections);
							painter.encryptViews(cipherViews);
						}
						// An excluded Flutter element still gets the unmask setup above, but it is
						// not drawn, masked or logged.
						if (isFlutterExcluded(androidView)) {
							continue;
						}
						if (androidView.isAsyncDraw()) {
							// The callback, not the finally block, then calls callback.finish.
							asyncPending = true;
							clipBounds = androidView.getClipBounds();
							androidView.drawAsync(painter, event, new ResultCallback() {
								@Override
								public void onResult(Object result, boolean success, Exception error) {
									// The loop end sets finished to true, and a callback that runs
									// later replaces it with its own success flag.
									finished = success;
									if (!finished) {
										event.markFinished();
										event.putProperty("Flutter_NewSnapshotProcessor_1", "error: " + error + " " + (error != null ? error.getMessage() : " "));
									}
									if (callback != null)
										callback.finish();
								}
							});
						} else {
							androidView.draw(painter, event);
						}
						Map unmaskMap = null;
						android.view.View windowView;
						// A ComposeActivity element maps its whole tree, and a Dialog element
						// hit-tests at the top-left corner of its screen rect.
						if (unmaskFinder.isSupported()
								&& (windowView = androidView.getWindowView()) != null) {
							String androidViewClassName = androidView.getTypeName();
							if ("ComposeActivity".equals(
									androidViewClassName)) {
								unmaskMap = unmaskFinder.collectTree(windowView);
							}
							if ("Dialog".equals(
									androidViewClassName)) {
								Rect bounds = ViewUtils.getScreenRect(windowView);
								Point position = new Point(bounds.left,
										bounds.top);
								unmaskMap = unmaskFinder.hitTest(
										position, windowView);
							}
						}
						addMaskedView(event, view, unmaskMap, androidView, level);
						drawLog.add(String.format("Successfully draw %s", androidViewName));
					} else {
						drawLog.add(String.format("Did not draw %s", androidViewName));
						logger.log('s', "ViewElement not visible %s",
								androidViewName);
					}
				}
				finished = true;
				// Set only when the loop ends without an exception; otherwise it stays 0.
				durationMillis = System.currentTimeMillis() - start;
			} finally {
				// an asynchronous draw signals completion from its own callback
				if (!asyncPending) {
					if (callback != null)
						callback.finish();
				}
				logger.log('d', "total run on UI thread %d mls, only mask %d mls",
						Long.valueOf(durationMillis), Long.valueOf(duration));
			}
		}
	}

	/**
	 * Example with a 700 ms delay: after a capture at 1000, an event at 1500 sees 500 ms elapsed
	 * and gets false with the clock unchanged; one at 1800 sees 800 ms, gets true and moves the
	 * clock to 1800. If snapshots are disabled it returns false without touching the clock.
	 */
	public final boolean shouldTakeSnapshot(EventTypes.EventType eventType) {
		// touch and web snapshots are throttled by the configured minimum delay
		if (snapshotEnabled && (EventTypes.EventType.Touch == eventType || EventTypes.EventType.Web == eventType)) {
			long now = System.currentTimeMillis();
			float elapsed = now - lastSnapshotTime;
			float minimumDelay = minimumDelayMillis;
			if (elapsed < minimumDelay) {
				logger.log('d', "Snapshot should not be taken as the last 1 occurred less then %f milliseconds ago ago", minimumDelay);
				return false;
			}
			lastSnapshotTime = now;
		}
		return snapshotEnabled;
	}

	/**
	 * Excludes Flutter elements only when flutter rendering is disabled by configuration.
	 */
	public boolean isFlutterExcluded(RenderableView androidView) {
		return "FlutterActivity".equals(androidView.getTypeName()) && !flutterRenderingEnabled;
	}
}
