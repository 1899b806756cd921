package app.capture;

import java.util.regex.Pattern;

/**
 * One "thirdParty" rule: the kind of service a request goes to, and the regular expression that
 * finds that service's URLs.
 */
public class Rule {
    private final String type;
    private final String urlMatcher;
    private final Pattern pattern;

    public Rule(String type, String urlMatcher) {
        this.type = type;
        this.urlMatcher = urlMatcher;
        // An invalid regex throws here; RuleRegistry skips such an entry.
        this.pattern = Pattern.compile(urlMatcher);
    }

    public String getType() {
        return type;
    }

    public String getUrlMatcher() {
        return urlMatcher;
    }

    public boolean matches(String url) {
        // find, so the regex may match anywhere in the URL; a null URL never matches.
        return url != null && pattern.matcher(url).find();
    }
}
