package model;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;

/**
 * Glide's URL model: the address a fetcher loads and the headers it sends.
 */
public class Synchronizer extends GlideUrl {
    public Synchronizer(String url, Headers headers) {
        super(url, headers);
    }

    public String getUrl() {
        // The URL as a string, built by Glide's toStringUrl.
        return toStringUrl();
    }
}
