/*
 * Processes captured HTTP payload events: it masks request and response bodies by the rule matched
 * to the URL, strips configured headers, and attaches the result to the event as content info.
 * process drives the path, calling applyRules once per message and then excludeHeaders on both
 * messages of the event it keeps. applyConfig sets the state that process reads: the size limit,
 * the header exclusion set and the rules held by payloadStore.
 */
package app.capture;

import app.config.Config;
import app.config.ConfigSubscriber;
import app.deviceinfo.NetworkRequest;
import app.deviceinfo.PatternRule;
import app.deviceinfo.SortableKey;
import app.event.EventRecord;
import app.event.EventTypes.EventType;
import app.events.EventKind;
import app.locale.CollectionUtils;
import app.locale.Filter;
import app.locale.Transformer;
import logging.Logger;
import logging.LoggerFactory;
import app.payload.HttpEvent;
import app.payload.HttpMessage;
import app.payload.PayloadFilter;
import masking.ValueMasker;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Capture and filter payload events.
 */
public class PayloadCaptureHandler extends EventProcessor implements ConfigSubscriber
{
    /**
     * Handed to NetworkRequest as its size limit; replaced from rawCapture.maxPayLoadSize on each
     * config.
     */
    private int maxPayloadSize = 4096;
    /**
     * Header names removed from both messages; empty until a config arrives, so nothing is
     * stripped before that.
     */
    private Collection headersToExclude = Collections.emptySet();
    private final PayloadFilter payloadStore = new PayloadFilter();
    private static final Logger LOG = LoggerFactory.getLogger( PayloadCaptureHandler.class );

    @Override
    public ProcessResult process(EventRecord rawEvent, EventType eventType)
    {
        // Events that are not payloads, and third-party payload events, go on unchanged as
        // Processed.
        if ( EventType.PayLoad != eventType || rawEvent.getEventType() == EventKind.thirdPartyEvent )
        {
            return ProcessResult.Processed;
        }


            final HttpEvent captured = rawEvent.getRawCapture();
            // A payload event with no capture or no response is dropped; a missing request alone
            // is let through.
            if ( null == captured || null == captured.getResponse() )
            {
                LOG.log( 'w', "unexpected state pay load data is null for pay load event" );
                return ProcessResult.Discard;
            }

            HttpEvent finalCapturedEvent = captured;
            final PatternRule obfsRule = payloadStore.findMaskingRule( captured.getUrl() );
            // With no matching rule the original capture is kept, so the header removal below
            // edits its own messages.
            if ( null != obfsRule )
            {
                final HttpMessage request = captured.getRequest();
                final HttpMessage response = captured.getResponse();

                // The request is masked with the rule's request actions and the response with its
                // response actions.
                final HttpMessage modifiedRequest = applyRules(request, obfsRule.getRequestActions() );
                final HttpMessage modifiedResponse = applyRules(response, obfsRule.getResponseActions() );

                finalCapturedEvent = new HttpEvent(
                        captured.getUrl(),
                        captured.getMethod(),
                        captured.getStatusCode(),
                        modifiedRequest,
                        modifiedResponse,
                        captured.getDuration(),
                        captured.getStartTime(),
                        captured.getLibrary());

            }
        excludeHeaders( finalCapturedEvent.getRequest() );
        excludeHeaders( finalCapturedEvent.getResponse() );
            rawEvent.setContentInfo( new NetworkRequest( finalCapturedEvent, maxPayloadSize ) );
            return ProcessResult.Processed;
    }

    @Override
    public Collection getKeys()
    {
        return Config.KEYS;
    }

    /**
     * Rules with id 1 win over id 2: any id-1 rule blanks the body, otherwise the data of the id-2
     * rules become the values to mask. The rule collection must not be null, since isEmpty is
     * called on it directly; an empty one returns the message untouched.
     */
    private HttpMessage applyRules(HttpMessage message, Collection obfuscationRules )
    {
        if ( obfuscationRules.isEmpty() )
        {
            return message;
        }

        // check for full mask
        final Collection fullRuleCol = CollectionUtils.filterNonNull( obfuscationRules, new Filter()
        {
            public boolean isIdOne(SortableKey key)
            {
                return key.getId() == 1;
            }

            @Override
            public boolean apply(Object obj)
            {
                return isIdOne( (SortableKey) obj );
            }
        } );
        if ( !fullRuleCol.isEmpty() )
        {
            // Full mask: the new message keeps the headers, truncated flag and limit, but gets
            // null and 0L for its content arguments.
            return new HttpMessage( message.getHeaders(), null, 0L, message.isTruncated(), message.getLimit() );
        }

        // check for value ids needing obfuscation
        final Collection valueRuleCol = CollectionUtils.filterNonNull( obfuscationRules, new Filter()
        {
            public boolean isIdTwo(SortableKey key)
            {
                return key.getId() == 2;
            }

            @Override
            public boolean apply(Object obj)
            {
                return isIdTwo( (SortableKey) obj );
            }
        } );

        if ( CollectionUtils.isNullOrEmpty( valueRuleCol ) )
        {
            return message;
        }

        // Each id-2 rule contributes its data bytes as one key; if no keys result, the message is
        // returned as is.
        final Collection keysCol = CollectionUtils.mapNonNull( valueRuleCol,
                new Transformer()
                {
                    public byte[] extractData(SortableKey key)
                    {
                        return key.getData();
                    }

                    @Override
                    public Object apply(Object obj)
                    {
                        return extractData( (SortableKey) obj );
                    }
                } );

        if ( CollectionUtils.isNullOrEmpty( keysCol ) )
        {
            return message;
        }

        final HttpMessage maskedMessage = new ValueMasker().mask( message, keysCol );

        // A null result from the masker falls back to the unmasked message rather than losing it.
        if (maskedMessage != null)
        {
            return maskedMessage;
        }

        return message;
    }

    private void excludeHeaders( HttpMessage message )
    {
        if ( message == null || null == message.getHeaders() || message.getHeaders().isEmpty() )
        {
            return;
        }

        // Removes through the key-set iterator so the map can be edited while looping. Null keys
        // are always removed; others only if listed, e.g. exclusions {Cookie} on headers {Cookie,
        // Accept} leave only Accept.
        for ( Iterator iter = message.getHeaders().keySet().iterator(); iter.hasNext(); )
        {
            String key = (String) iter.next();

            if ( key != null && !headersToExclude.contains( key ) )
            {
                continue;
            }

            iter.remove();
            LOG.log( 'd', "Excluded header %s from request", key );
        }

    }

    @Override
    public void applyConfig(Config config)
    {
        final Config rawCaptureConfig = config.getSection( "rawCapture" );
        // Values are cast, so a non-integer maxPayLoadSize fails here with a ClassCastException.
        maxPayloadSize = (Integer) rawCaptureConfig.getOrDefault( "maxPayLoadSize", 4096 );
        headersToExclude = rawCaptureConfig.getOrDefault( "headersToExclude",
                Collections.emptySet() );
        // Masking and filter rules are reloaded from the full config, not from the rawCapture section.
        payloadStore.applyConfig(config );
    }
}
