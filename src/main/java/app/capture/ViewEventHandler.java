/*
 * Builds a ViewDescription for each event and attaches it as content info, discarding events that
 * yield none.
 */
package app.capture;

import app.agent.Strings;
import app.deviceinfo.ViewDescription;
import app.event.EventRecord;
import app.event.EventTypes.EventType;
import logging.Logger;
import logging.LoggerFactory;
import app.view.ViewBounds;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Complete the view event description
 */
public class ViewEventHandler extends ViewDescriptionProcessor
{
    private static Logger LOG = LoggerFactory.getLogger( ViewEventHandler.class );

    public ViewEventHandler()
    {
        super(new AtomicBoolean(  ));
    }

    @Override
    public ProcessResult process(EventRecord rawEvent, EventType eventType)
    {
        ViewDescription elementInfo =  buildDescription( eventType, rawEvent );

        // A touch that cannot be resolved is still kept: its description comes from the gesture
        // start's view id and bounds, with class name "View". Such an event must carry gesture
        // start bounds, since they are read without a null check.
        if ( null == elementInfo && EventType.Touch == eventType )
        {
           //we cant resolve the element but were not supposed to ignore the event
            final ViewBounds viewBounds = rawEvent.getGestureStart();
            String contentDescription = null;
            if ( rawEvent.getTargetViewInfo() != null)
            {
                contentDescription = rawEvent.getTargetViewInfo().getContentDescription();
            }
            elementInfo = ViewDescription.builder( rawEvent.getActionType(), rawEvent.getElementName() )
                    .viewId( viewBounds.getViewId() )
                    .setContentDescription( contentDescription )
                    .bounds( viewBounds.getBounds() )
                    .setClassName("View")
                    .build();
        }

        // Any other event without a description is discarded with a warning.
        if( null == elementInfo)
        {
            LOG.log( 'w', Strings.builder( "Could not build a ViewDescription for " ).append(rawEvent.getTargetViewInfo()).toString());
            return ProcessResult.Discard;
        }

        // The description is formatted only when debug logging is enabled.
        if( LOG.isDebugEnabled() )
        {
            LOG.log( 'i', "user Event %s", elementInfo );
        }
        rawEvent.setContentInfo( elementInfo );
        return ProcessResult.Processed;
    }
}
