/*
 * Holds one captured HTTP exchange as public final fields: URL, method, status code, request and
 * response messages, duration, start time and a library code. The constructor checks only the
 * library code, and the getters return the fields unchanged.
 */
package app.payload;

// A captured HTTP request/response pair; library is 1 (javanet) or 2 (okhttp)
public class HttpEvent {

    public final String url;
    public final String method;
    public final int statusCode;
    public final HttpMessage request;
    public final HttpMessage response;
    public final long duration;
    public final long startTime;
    public final int library;
    
    public HttpEvent(final String url, final String method, final int statusCode, final HttpMessage request, final HttpMessage response,
            final long duration, final long stime, final int library) {
        this.url = url;
        this.method = method;
        this.statusCode = statusCode;
        this.request = request;
        this.response = response;
		this.duration = duration;
		this.startTime = stime;
        // Any library code other than 1 or 2 throws IllegalArgumentException, so a constructed
        // event always carries one of those two values.
        if (library != 1 && library != 2) {
            throw new IllegalArgumentException("Supporting only javanet and okhttp");
        }
        this.library = library;
    }

	public long getDuration() {
		return duration;
	}

	public String getMethod() {
		return method;
	}

	public HttpMessage getRequest() {
		return request;
	}

	public HttpMessage getResponse() {
		return response;
	}
	
	public int getLibrary() {
		return library;
	}

	public long getStartTime() {
		return startTime;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public String toString() {
		// Status code and library are not included in this text, and the request and response
		// appear through their own toString.
		return String.format("[url=%s; method=%s; request=%s; response=%s; duration=%d; startTime=%d]",
				url, method, request, response, duration, startTime);
	}
}
