package network.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.HttpException;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.LazyHeaders;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import model.Synchronizer;
import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OkHttpFetcherTest {
    private HttpServer server;
    /**
     * The handler for /hold waits on this latch, so a cancel can reach the fetcher while that
     * request is still open.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile String seenHeader;

    @Before
    public void startServer() throws IOException {
        // Port 0 takes a free port, so tests never clash over a fixed one. Backlog 0 leaves the
        // queue length to the system.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Set on the server thread and read on the test thread, hence volatile.
            seenHeader = exchange.getRequestHeaders().getFirst("X-Pet");
            if (path.equals("/hold")) {
                try {
                    // Capped at 5 s, so a request that is never cancelled still gets an answer.
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            // Only /missing gets 404. Every path gets the same "hello" body.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Counted down before stopping so a held handler can finish.
        release.countDown();
        server.stop(0);
    }

    private Result load(String path, boolean cancel) throws InterruptedException {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        OkHttpFetcher fetcher = new OkHttpFetcher(new OkHttpClient(),
                new Synchronizer(url, new LazyHeaders.Builder().addHeader("X-Pet", "cat").build()));
        Result result = new Result();
        fetcher.loadData(Priority.NORMAL, result);
        // Issued at once after loadData, while /hold is still held by the server.
        if (cancel) {
            fetcher.cancel();
        }
        // Exactly one of the two callbacks must arrive within 10 s, or the test fails.
        assertTrue(result.done.await(10, TimeUnit.SECONDS));
        fetcher.cleanup();
        return result;
    }

    @Test
    public void bodyAndHeadersArrive() throws Exception {
        Result result = load("/pets", false);
        assertEquals("hello", result.body);
        assertEquals("cat", seenHeader);
    }

    @Test
    public void notFoundFailsWithItsStatus() throws Exception {
        Result result = load("/missing", false);
        assertEquals(404, ((HttpException) result.error).getStatusCode());
    }

    @Test
    public void cancelFailsTheLoad() throws Exception {
        Result result = load("/hold", true);
        assertEquals("Canceled", result.error.getMessage());
    }

    /**
     * Holds either the body or the failure. Either callback counts the latch down once.
     */
    private static final class Result implements DataFetcher.DataCallback<InputStream> {
        final CountDownLatch done = new CountDownLatch(1);
        String body;
        Exception error;

        @Override
        public void onDataReady(InputStream data) {
            try {
                body = new String(data.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                error = e;
            }
            done.countDown();
        }

        @Override
        public void onLoadFailed(Exception e) {
            error = e;
            done.countDown();
        }
    }
}
