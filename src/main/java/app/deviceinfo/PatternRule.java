package app.deviceinfo;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * A URL pattern together with the masking actions for the request and for the response, all stored
 * as given with no copying or checking.
 */
public class PatternRule {
    public final Pattern pattern;
    public final Collection requestActions;
    public final Collection responseActions;

    public PatternRule(Pattern pattern, Collection requestActions, Collection responseActions) {
        this.pattern = pattern;
        this.requestActions = requestActions;
        this.responseActions = responseActions;
    }

    public Collection getRequestActions() {
        return requestActions;
    }

    public Collection getResponseActions() {
        return responseActions;
    }

    public Pattern getPattern() {
        return pattern;
    }
}
