package app.element;

import android.view.View;

import app.bridge.EventSink;
import app.device.DomInfoProvider;
import app.events.AppContext;
import app.events.ViewEventInfo;
import app.locale.Transformer;
import logging.Logger;
import logging.LoggerFactory;
import web.EventMetadata;

/**
 * Turns the element events of web pages into "Web" events of the app context, each with its
 * element, its web view and the current session id. Events that do not parse are dropped.
 */
public class ElementTracker implements EventSink {
    public static final Logger logger = LoggerFactory.getLogger(ElementTracker.class);
    public final Transformer<String, EventMetadata> parser;
    public final AppContext appContext;
    public final DomInfoProvider sessionIds;

    public ElementTracker(Transformer<String, EventMetadata> parser, AppContext appContext, DomInfoProvider sessionIds) {
        this.parser = parser;
        this.appContext = appContext;
        this.sessionIds = sessionIds;
    }

    @Override
    public void onEvent(String json, View webView) {
        // The parser gives null for text that is not a JSON object. Such events are dropped, and
        // the raw text is logged.
        EventMetadata element = parser.apply(json);
        if (element == null) {
            logger.log('w', "Dropped web event that does not parse: %s", json);
            return;
        }
        ViewEventInfo info = new ViewEventInfo(webView);
        info.putProperty("webElement", element);
        // getSessionId starts an id if none exists since the last reset, so every web event
        // carries one.
        info.putProperty("sessionId", sessionIds.getSessionId());
        appContext.dispatchEvent(AppContext.EventType.Web, info);
    }
}
