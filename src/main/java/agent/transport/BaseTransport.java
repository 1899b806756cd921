package agent.transport;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import errors.InvalidCertificateException;
import http.HttpRequest;
import http.HttpResponse;
import http.Transport;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Runs HTTP requests on OkHttp. A server whose certificate is not trusted gives an
 * InvalidCertificateException rather than an IOException.
 */
public class BaseTransport implements Transport {

    /**
     * One client is shared by every transport, so all requests reuse its connection pool and
     * dispatcher.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Only the latest call is kept, and isCanceled reports on it. The field is volatile so another
     * thread sees the current call.
     */
    private volatile Call call;

    @Override
    public HttpResponse execute(HttpRequest request) throws IOException {
        Request.Builder builder = new Request.Builder().url(request.getUrl());
        if (request.getHeaders() != null) {
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                // Headers with a null name or value are skipped, because OkHttp's builder throws
                // on them.
                if (header.getKey() != null && header.getValue() != null) {
                    builder.header(header.getKey(), header.getValue());
                }
            }
        }
        byte[] body = request.getBody();
        // OkHttp throws IllegalArgumentException when a GET has a body or a POST has none, so
        // callers must pair the method and body accordingly.
        builder.method(request.getMethod().name(), body == null ? null : RequestBody.create(body, JSON));
        call = CLIENT.newCall(builder.build());
        // The response is closed when this block ends, so the body bytes must be read inside it.
        try (Response response = call.execute()) {
            Map<String, String> headers = new LinkedHashMap<>();
            for (String name : response.headers().names()) {
                headers.put(name, response.header(name));
            }
            ResponseBody responseBody = response.body();
            return new HttpResponse(response.code(), response.message(), headers,
                    responseBody == null ? null : responseBody.bytes());
        } catch (SSLPeerUnverifiedException e) {
            throw new InvalidCertificateException(e.getMessage());
        } catch (SSLHandshakeException e) {
            // Only a handshake failure caused by certificate validation counts as an untrusted
            // server. Other handshake failures stay IOExceptions.
            if (e.getCause() instanceof CertificateException) {
                throw new InvalidCertificateException(e.getMessage());
            }
            throw e;
        }
    }

    @Override
    public boolean isCanceled() {
        Call current = call;
        return current != null && current.isCanceled();
    }
}
