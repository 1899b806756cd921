package app.deviceinfo;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * A pattern together with its include and exclude collections, all stored as given with no copying
 * or checking.
 */
public class PatternRule {
    public final Pattern pattern;
    public final Collection includes;
    public final Collection excludes;

    public PatternRule(Pattern pattern, Collection includes, Collection excludes) {
        this.pattern = pattern;
        this.includes = includes;
        this.excludes = excludes;
    }

    public Collection getIncludes() {
        return includes;
    }

    public Collection getExcludes() {
        return excludes;
    }

    public Pattern getPattern() {
        return pattern;
    }
}
