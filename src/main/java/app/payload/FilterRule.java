package app.payload;

import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * One "rawCapture" filtering rule: which exchanges are captured (status codes, hosts, content
 * types, URL regexes to include or exclude), how many of them (sample rate, 0 to 100) and how
 * large a payload may be.
 */
public class FilterRule {
    /**
     * The constructor neither checks nor copies its arguments. The collections are kept by
     * reference, so later changes to them show through the getters.
     */
    private final int maxPayloadSize;
    /**
     * This is compared with a drawn ratio in PayloadFilter.passesSampling: a ratio below this
     * value passes.
     */
    private final int sampleRate;
    private final Collection statusCodes;
    private final Collection hosts;
    private final Collection contentTypes;
    private final List<Pattern> includes;
    private final List<Pattern> excludes;

    public FilterRule(int maxPayloadSize, int sampleRate, Collection statusCodes, Collection hosts,
                      Collection contentTypes, List<Pattern> includes, List<Pattern> excludes) {
        this.maxPayloadSize = maxPayloadSize;
        this.sampleRate = sampleRate;
        this.statusCodes = statusCodes;
        this.hosts = hosts;
        this.contentTypes = contentTypes;
        this.includes = includes;
        this.excludes = excludes;
    }

    public int getMaxPayloadSize() {
        return maxPayloadSize;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public Collection getStatusCodes() {
        return statusCodes;
    }

    public Collection getHosts() {
        return hosts;
    }

    public Collection getContentTypes() {
        return contentTypes;
    }

    public List<Pattern> getIncludes() {
        return includes;
    }

    public List<Pattern> getExcludes() {
        return excludes;
    }
}
