/*
 * Decides which HTTP transactions have their payloads captured and which masking rule applies to a
 * URL, rebuilding both rule sets from the "rawCapture" section each time applyConfig runs. Filter
 * rules come from a "filteringRules" list, with root-level keys appended as one extra rule by
 * normalizeRawCapture. When that list is missing or empty, a single default rule is built from the
 * root keys instead. find and findForTransaction return the first rule in list order that matches,
 * and matchesEvent requires sampling, status code, URL and both content types to pass. Masking
 * rules pair a compiled URL regex with sorted request and response actions.
 */
package app.payload;

import android.text.TextUtils;

import app.config.Config;
import app.config.ConfigSubscriber;
import app.config.MapConfiguration;
import app.config.SessionConfigManager;
import app.deviceinfo.PatternRule;
import app.deviceinfo.SortableKey;
import app.locale.CollectionUtils;
import logging.Logger;
import logging.LoggerFactory;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayloadFilter implements ConfigSubscriber {

    public static final Logger logger = LoggerFactory.getLogger(PayloadFilter.class);
    /**
     * Used when a rule has no "statusCodes" key: 24 codes covering 400 to 417 and 500 to 505, so a
     * rule built on these defaults rejects a 200 response.
     */
    public static final Collection defaultStatusCodes = Arrays.asList(
            HttpURLConnection.HTTP_BAD_REQUEST
            , HttpURLConnection.HTTP_UNAUTHORIZED
            , HttpURLConnection.HTTP_PAYMENT_REQUIRED
            , HttpURLConnection.HTTP_FORBIDDEN
            , HttpURLConnection.HTTP_NOT_FOUND
            , HttpURLConnection.HTTP_BAD_METHOD
            , HttpURLConnection.HTTP_NOT_ACCEPTABLE
            , HttpURLConnection.HTTP_PROXY_AUTH
            , HttpURLConnection.HTTP_CLIENT_TIMEOUT
            , HttpURLConnection.HTTP_CONFLICT
            , HttpURLConnection.HTTP_GONE
            , HttpURLConnection.HTTP_LENGTH_REQUIRED
            , HttpURLConnection.HTTP_PRECON_FAILED
            , HttpURLConnection.HTTP_ENTITY_TOO_LARGE
            , HttpURLConnection.HTTP_REQ_TOO_LONG
            , HttpURLConnection.HTTP_UNSUPPORTED_TYPE
            , 416
            , 417
            , HttpURLConnection.HTTP_INTERNAL_ERROR
            , HttpURLConnection.HTTP_NOT_IMPLEMENTED
            , HttpURLConnection.HTTP_BAD_GATEWAY
            , HttpURLConnection.HTTP_UNAVAILABLE
            , HttpURLConnection.HTTP_GATEWAY_TIMEOUT
            , HttpURLConnection.HTTP_VERSION);

    /**
     * matchesUrl rejects any URL containing this text before any rule-specific check, so no rule
     * can match such a URL.
     */
    public static final Pattern thickClientPattern = Pattern.compile("thickclient");

    /**
     * Maps action-type names from config to integer codes; getActionType returns 0 for any other
     * name.
     */
    public static final Map actionTypes = new HashMap<>();

    static {
        actionTypes.put("dropPayload", 1);
        actionTypes.put("maskField", 2);
    }

    /**
     * Replaced as a whole by updateMaskingRules and searched in insertion order by
     * findMaskingRule.
     */
    public Collection maskingRules;

    public final List thickClientPatterns;
    /**
     * Replaced as a whole by loadFilterRules; order matters because find and findForTransaction
     * return the first match.
     */
    public List filterRules;

    public PayloadFilter() {
        maskingRules = new ArrayList<>();
        thickClientPatterns = new ArrayList<>();
        filterRules = new ArrayList<>();
        thickClientPatterns.add(0, thickClientPattern);
    }

    public final boolean hasBothRegexLists(final FilterRule fRule) {

        return !CollectionUtils.isNullOrEmpty(fRule.getIncludes())
                && !CollectionUtils.isNullOrEmpty(fRule.getExcludes());
    }

    /**
     * sampleRatio comes from SessionConfigManager.randomPercent and the comparison is strict. With
     * a rate of 30, ratio 29 passes and ratio 30 fails. With a rate of 0, no ratio of 0 or more
     * passes.
     */
    public final boolean passesSampling(final FilterRule fRule, final int sampleRatio) {

        return sampleRatio < fRule.getSampleRate();
    }

    public final void loadFilterRules(final Config rawConfig) {
        // If normalizing or building below throws, the field is left as an empty list rather than
        // keeping the previous rules.
        filterRules = new ArrayList<>();
        Config theRawCapture = rawConfig.getSection("rawCapture");
        // Normalizing is skipped for an empty section, and buildFilterRules then falls back to a
        // single default rule.
        if (!theRawCapture.isEmpty()) {
            theRawCapture = normalizeRawCapture(theRawCapture);
        }
        filterRules = buildFilterRules(theRawCapture);
    }

    public final boolean hasNoRegexLists(final FilterRule fRule) {

        return CollectionUtils.isNullOrEmpty(fRule.getIncludes())
                && CollectionUtils.isNullOrEmpty(fRule.getExcludes());
    }

    public final void updateMaskingRules(final Config rawConfig) {
        maskingRules = buildMaskingRules(rawConfig);
    }

    /**
     * This is also true when include patterns are present. Because isFilteredUrl tests
     * hasIncludeOnly first, the case with both lists reaches this branch and only excludes apply.
     */
    public final boolean hasExcludeOnly(final FilterRule fRule) {

        return !CollectionUtils.isNullOrEmpty(fRule.getExcludes());
    }

    /**
     * The section-level "maxPayLoadSize", default 4096, becomes the size of the default rule and
     * the fallback size for each listed rule.
     */
    public final List buildFilterRules(final Config rawConfig) {
        final List rules = new ArrayList<>();
        // The value is cast to Integer, so a non-integer config value throws ClassCastException
        // and aborts the rebuild.
        final int maxPayloadSize = (Integer) rawConfig.getOrDefault("maxPayLoadSize", 4096);
        final Collection listRules = rawConfig.getConfigList("filteringRules");
        if (CollectionUtils.isNullOrEmpty(listRules)) {
            final FilterRule defaultRule = createDefaultRule(rawConfig, maxPayloadSize);
            rules.add(defaultRule);
        } else {
            // Each listed rule becomes one FilterRule in the same order, so an earlier entry takes
            // precedence during lookup.
            for (final Config ruleConfig : (Collection<Config>) listRules) {
                rules.add(buildFilterRule(ruleConfig, maxPayloadSize));
            }
        }
        return rules;
    }

    public final boolean hasIncludeOnly(final FilterRule fRule) {

        return !CollectionUtils.isNullOrEmpty(fRule.getIncludes())
                && CollectionUtils.isNullOrEmpty(fRule.getExcludes());
    }

    /**
     * Takes the whole config, not the "rawCapture" section, and returns an empty collection when
     * that section is empty.
     */
    public final Collection buildMaskingRules(final Config rawConfig) {
        final Collection rules = new ArrayList<>();
        final Config rawCapture = rawConfig.getSection("rawCapture");
        if (!rawCapture.isEmpty()) {
            final Collection maskingChildren = rawCapture.getConfigList("masking");
            for (final Config mask_rule : (Collection<Config>) maskingChildren) {
                if (!mask_rule.isEmpty()) {
                    // If "urlRegex" is missing, Pattern.compile receives null and throws. The
                    // exception is caught below, so that masking entry is logged and skipped.
                    final String p = (String) mask_rule.getValue("urlRegex");
                    try {
                        // For each regular expression pattern build collection of actions
                        final Collection requestActions = buildActions("request", mask_rule);
                        final Collection responseActions = buildActions("response", mask_rule);

                        // Actions are built before compiling, so an exception while building
                        // actions also drops the entry and is logged as a regex compile failure.
                        final Pattern pat = Pattern.compile(p);
                        rules.add(new PatternRule(pat, requestActions, responseActions));
                    } catch (Exception compileException) {
                        logger.log('e',
                                "failed to compile regular expression=%s", p, compileException);
                    }
                }
            }
        }
        return rules;
    }

    /**
     * Out-of-range values fall back to 100. For example, 150 and -5 both give 100, while 0 stays 0
     * and then rejects every sample in passesSampling.
     */
    public final int getSampleRate(final Config depRule) {
        final Integer sampleRate = (Integer) depRule.getOrDefault("sampleRate", 100);
        if (sampleRate != null && sampleRate >= 0 && sampleRate <= 100) {
            return sampleRate;
        } else {
            return 100;
        }
    }

    public final Config normalizeRawCapture(Config rawCapture) {
        // When filteringRules exist, the root-level filter keys are added to them as one more rule
        Map rawCaptureMap = rawCapture.toMap();

        // The root keys are only moved into a rule when a "filteringRules" list exists; otherwise
        // buildFilterRules reads them directly through createDefaultRule.
        if(rawCaptureMap.containsKey("filteringRules")) {

            HashMap defaultRoot = new HashMap<>();

              if (rawCaptureMap.containsKey("hosts")) {
                defaultRoot.put("hosts", rawCaptureMap.get("hosts"));
            }

            if (rawCaptureMap.containsKey("statusCodes")) {
                defaultRoot.put("statusCodes", rawCaptureMap.get("statusCodes"));
            }

            if (rawCaptureMap.containsKey("contentType")) {
                defaultRoot.put("contentType", rawCaptureMap.get("contentType"));
            }

            if (rawCaptureMap.containsKey("urlRegex")) {
                // The root "urlRegex" is renamed to "urlRegexToExclude" so the appended rule
                // treats it as exclusions, as createDefaultRule does. "maxPayLoadSize" and
                // "sampleRate" are not copied, so this rule uses the section size and a sample
                // rate of 100.
                defaultRoot.put("urlRegexToExclude", rawCaptureMap.get("urlRegex"));
            }

            if(!CollectionUtils.isMapNullOrEmpty(defaultRoot)) {
                Object array = rawCaptureMap.get("filteringRules");
                // Cast the array as a Collection and add the root as a rule
                ((Collection) array).add(defaultRoot);

                // A new Config is built from the edited map only when something was appended;
                // otherwise the original section is returned.
                rawCapture = new MapConfiguration(rawCaptureMap, 0);
            }
        }

        return rawCapture;
    }

    /**
     * A missing key yields an empty list. Patterns that fail to compile are logged and dropped, so
     * the result holds only valid patterns in their configured order.
     */
    public final List compileUrlRegexes(final String patternTypeKey, final Config theRule) {
        final Collection urlRegexes = theRule.getOrDefault(patternTypeKey, Collections.emptySet());
        final List urlPatterns = new ArrayList<>();
        for (String regex : (Collection<String>) urlRegexes) {
            try {
                final Pattern pat = Pattern.compile(regex);
                urlPatterns.add(pat);
            } catch (Exception compileException) {
                logger.log('e', "failed to compile regular expression=%s", regex);
            }
        }
        if (urlPatterns.isEmpty()) {
            logger.log('d', "no urls in key: %s, regular expression filter received", patternTypeKey);
        } else {
            logger.log('d', "received new url in key: %s filters =%s", patternTypeKey, thickClientPatterns);
        }
        return urlPatterns;
    }

    /**
     * The default rule always samples at 100 and has no include patterns. The root "urlRegex"
     * patterns are treated purely as exclusions.
     */
    public final FilterRule createDefaultRule(final Config theConfig, final int maxPayloadSize) {
        final Collection statusCodes = theConfig.getOrDefault("statusCodes", defaultStatusCodes);
        final Collection hosts = theConfig.getOrDefault("hosts", Collections.emptySet());
        final Collection contentTypes = theConfig.getOrDefault("contentType", Collections.emptySet());

        final List includeRegexes = Collections.emptyList();
        final List excludeRegexes = compileUrlRegexes("urlRegex", theConfig);
        return new FilterRule(maxPayloadSize, 100, statusCodes, hosts, contentTypes, includeRegexes, excludeRegexes);
    }

    /**
     * Checks only the URL (thickclient text, host and regexes), not sampling, status code or
     * content type. Returns null when no rule matches.
     */
    public FilterRule find(final URL theUrl) {
        for (final FilterRule rule : (List<FilterRule>) filterRules) {
            if (matchesUrl(rule, theUrl)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Each rule is tested with the full matchesEvent, which draws a fresh random percent per rule.
     * An event can therefore fail sampling on one rule and pass it on a later one.
     */
    public FilterRule findForTransaction(final HttpTransaction theEvent) {

        for (final FilterRule rule : (List<FilterRule>) filterRules) {
            if (matchesEvent(rule, theEvent)) {
                return rule;
            }
        }
        return null;
    }

    @Override
    public Collection getKeys() {

        return Config.KEYS;
    }

    /**
     * Filter the event url for each of the stored masking rules.
     *
     * @param theUrl The URL string we need to filter.
     * @return the first masking rule whose regular expression matches the URL, else null.
     */
    public PatternRule findMaskingRule(final String theUrl) {
        if (!TextUtils.isEmpty(theUrl)) {
            for (final PatternRule rule : (Collection<PatternRule>) maskingRules) {
                Matcher matcher = null;
                try {
                    final Pattern pat = rule.getPattern();
                    matcher = pat.matcher(theUrl);
                    // find() accepts a match anywhere in the URL, not only across the whole
                    // string; an exception on one rule is logged and the next rule is tried.
                    if (matcher != null && matcher.find()) {
                        logger.log('d',
                                "filter Payload event for matcher=%s", matcher);
                        return rule;
                    }
                } catch (final Exception matcherException) {
                    logger.log('e', "failed to matches for url=%s", theUrl);
                }
            }
        } else {
            logger.log('w', "filter out empty url =%s", theUrl);
        }
        return null;
    }

    /**
     * Only called from the exclude branch of isFilteredUrl, which is where the conflicting-lists
     * case ends up.
     */
    public final void warnOnConflictingRegex(final FilterRule fRule) {
        if (hasBothRegexLists(fRule)) {
            logger.log('s',
                    "error rawConfig contains both urlRegexToInclude and urlRegexToExclude " +
                            "applying urlRegexToExclude logic ONLY");
        }
    }

    public final boolean matchesAnyPattern(final String theUrl, final Collection patternCollection) {
        for (final Pattern pattern : (Collection<Pattern>) patternCollection) {
            try {
                final Matcher matcher = pattern.matcher(theUrl);
                if (matcher.find()) {
                    logger.log('d', " filter Payload event for matcher=%s", matcher);
                    return true;
                }
            } catch (final Exception matcherException) {
                logger.log('e', "failed to matches for url=%s", theUrl);
            }
        }
        return false;
    }

    /**
     * Applies a new configuration.
     *
     * @param newConfig the updated config setting
     */
    @Override
    public void applyConfig(final Config newConfig) {
        // Masking rules are rebuilt before filter rules; if building masking rules throws, the
        // filter rules are not reloaded.
        updateMaskingRules(newConfig);
        loadFilterRules(newConfig);
    }

    /**
     * Checks if the url should be filtered. If the url should be included, this method will return false.
     * This means that in the default case where no regular expressions are defined we include every url.
     * If there is at least one regular expression each url has to match that regular expression to be included.
     *
     * @param theUrl the url to check
     * @return true if the url must be filtered/removed
     */
    public final boolean isFilteredUrl(final String theUrl, final FilterRule fRule) {
        if (hasNoRegexLists(fRule)) { // When no regex rules exist match all
            return false;
        } else if (hasIncludeOnly(fRule)) { // When include regex rules exist match only them
            // Include-only: the URL is filtered unless at least one include pattern is found in
            // it.
            return !matchesAnyPattern(theUrl, fRule.getIncludes());
        } else if (hasExcludeOnly(fRule)) {
            warnOnConflictingRegex(fRule);
            // Both the exclude-only case and the case with both lists end here: the URL is
            // filtered only if an exclude pattern matches, and includes are ignored.
            return matchesAnyPattern(theUrl, fRule.getExcludes());
        } else {
            return false;
        }
    }

    public final boolean matchesStatusCode(final FilterRule fRule, final int httpCode) {

        // Only an explicitly empty list accepts every code, because a missing key is replaced by
        // defaultStatusCodes when the rule is built.
        return fRule.getStatusCodes().isEmpty() || fRule.getStatusCodes().contains(httpCode);
    }

    public final boolean matchesHost(final FilterRule fRule, final String hostName) {

        // An empty or missing host list accepts any host.
        if (CollectionUtils.isNullOrEmpty(fRule.getHosts())) {
            return true;
        } else {
            if (hostName != null) {
                for (final String host : (Collection<String>) fRule.getHosts()) {
                    // The match is by substring, so "example.com" matches host "api.example.com".
                    // A null host fails whenever the host list is non-empty.
                    if (hostName.contains(host)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public final boolean matchesUrl(final FilterRule fRule, final URL inURL) {
        if (inURL == null) {
            return false;
        }

        final String url = inURL.toString();
        // The empty check and the thickclient check come before the rule checks, so these URLs
        // fail for every rule.
        if (TextUtils.isEmpty(url) || thickClientPattern.matcher(url).find()) {
            logger.log('w', " filter out empty OR thickClient url =%s", inURL);
            return false;
        }

        if (!matchesHost(fRule, inURL.getHost())) {
            return false;
        } else {

            // The URL is converted to text again here, and the rule's include and exclude patterns
            // are applied to that full text.
            return !isFilteredUrl(inURL.toString(), fRule);
        }
    }

    public final boolean matchesContentType(final FilterRule fRule, final List contentTypeList) {

        // The check passes when the rule lists no content types, or when the message has no
        // Content-Type values. matchesEvent passes null for an empty body, so empty bodies are
        // never rejected here.
        if (CollectionUtils.isNullOrEmpty(fRule.getContentTypes()) || CollectionUtils.isNullOrEmpty(contentTypeList)) {
            return true;
        } else {
            for (final String contentType : (List<String>) contentTypeList) {
                // Search for a substring because the content type is subject to changes
                // for instance it can be "text/xml" or "text/xml;charset=UTF-8"
                for (final String pattern : (Collection<String>) fRule.getContentTypes()) {
                    // One matching pair is enough: any header value containing any configured
                    // content type passes.
                    if (contentType.contains(pattern)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Filter the event data for each of the http filter types.
     *
     * @param theEvent The http request event we want to filter.
     * @return true if the event passes the sampling and all of the url, status code and http content type filters.
     */
    public final boolean matchesEvent(final FilterRule fRule, final HttpTransaction theEvent) {

        // A new random value is drawn on every call, so repeated checks of the same event can get
        // different sampling results.
        final int sampleRatio = SessionConfigManager.randomPercent();
        final int statusCode = theEvent.getStatusCode();
        final URL finalUrl = theEvent.getUrl();
        List responseMimeType = null;
        List requestMimeType = null;
        // Content-Type is only read when the body size is positive, using the exact key
        // "Content-Type" and a cast to List.
        if (theEvent.getRequestSize() > 0) {
            requestMimeType = (List) theEvent.getRequestHeaders().get("Content-Type");
        }
        if (theEvent.getResponseSize() > 0) {
            responseMimeType = (List) theEvent.getResponseHeaders().get("Content-Type");
        }

        boolean passesFilter = true;
        final boolean samplePass = passesSampling(fRule, sampleRatio);
        final boolean statusCodesPass = matchesStatusCode(fRule, statusCode);
        // A null URL fails here through matchesUrl's null check rather than throwing.
        final boolean urlPass = matchesUrl(fRule, finalUrl);
        final boolean requestTypePass = matchesContentType(fRule, requestMimeType);
        final boolean responseTypePass = matchesContentType(fRule, responseMimeType);

        // Log the reason the event was filtered
        if (!samplePass) {
            logger.log('d',
                    "Event is filtered out due to sampleRatio:%d >= filterModelSampleRatio: %d",
                    sampleRatio, fRule.getSampleRate());
        }

        if (!statusCodesPass) {
            logger.log('d',
                    "Event is filtered out due to response code %d", statusCode);
        }

        if (!urlPass) {
            // finalUrl may be null here, since matchesUrl returns false for null.
            logger.log('d',
                    "Event is filtered out due to url %s", finalUrl);
        }

        if (!requestTypePass) {
            logger.log('d',
                    "Event is filtered out due to request content type %s", requestMimeType);
        }

        if (!responseTypePass) {
            logger.log('d',
                    "Event is filtered out due to response content type %s", responseMimeType);
        }

        // All five checks run before they are combined, so every failing reason is logged, not
        // just the first one.
        passesFilter = samplePass && statusCodesPass && urlPass && requestTypePass && responseTypePass;

        return passesFilter;
    }

    /**
     * "dropPayload" gives 1 and "maskField" gives 2. Any other name, including the empty default
     * from buildActions, gives 0.
     */
    public final int getActionType(final String actionTypeValue) {
        if (actionTypes.containsKey(actionTypeValue)) {
            return (Integer) actionTypes.get(actionTypeValue);
        }
        // Default action type
        return 0;
    }

    // Action collection
    public final Collection buildActions(final String section, final Config rawConfig) {
        // Reads the "request" or "response" section of one masking entry and returns an empty set
        // when it is absent. Results are ordered by SortableKey's own ordering, and entries it
        // considers equal collapse into one.
        final Config actionConfig = rawConfig.getSection(section);
        final TreeSet actions = new TreeSet<>();
        if (!actionConfig.isEmpty()) {
            final Collection actionListConfig = actionConfig.getConfigList("actions");
            for (final Config theChild : (Collection<Config>) actionListConfig) {
                final String actionTypeValue = (String) theChild.getOrDefault("actionType", "");
                final String pattern = (String) theChild.getOrDefault("pattern", "");
                // A missing pattern becomes an empty byte array. getBytes uses the platform
                // default charset.
                final SortableKey sKey = new SortableKey(getActionType(actionTypeValue), pattern.getBytes());
                actions.add(sKey);
            }
        }
        return actions;
    }

    public final FilterRule buildFilterRule(final Config ruleConfig, final int maxPayloadSize) {
        // A per-rule "maxPayLoadSize" overrides the section value; like the section value, it must
        // be an Integer.
        final int liMaxPayloadSize = (Integer) ruleConfig.getOrDefault("maxPayLoadSize", maxPayloadSize);
        final int sampleRate = getSampleRate(ruleConfig);
        final Collection statusCodes = ruleConfig.getOrDefault("statusCodes", defaultStatusCodes);
        final Collection hosts = ruleConfig.getOrDefault("hosts", Collections.emptySet());
        final Collection contentTypes = ruleConfig.getOrDefault("contentType", Collections.emptySet());

        // Both lists are compiled even when both are present; which one wins is settled later, in
        // isFilteredUrl.
        final List includeRegexes = compileUrlRegexes("urlRegexToInclude", ruleConfig);
        final List excludeRegexes = compileUrlRegexes("urlRegexToExclude", ruleConfig);
        return new FilterRule(liMaxPayloadSize, sampleRate, statusCodes, hosts, contentTypes, includeRegexes, excludeRegexes);
    }

    /**
     * Rebuilds only the masking rules; filter rules keep their current contents.
     */
    public void applyMaskingConfig(final Config newConfig) {
        updateMaskingRules(newConfig);
    }
}
