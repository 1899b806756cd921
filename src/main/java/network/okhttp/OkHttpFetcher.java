/*
 * Glide data fetcher that loads a remote resource as an InputStream over OkHttp. loadData builds a
 * request from the Synchronizer's URL and headers and enqueues it asynchronously, with this object
 * as the OkHttp Callback. onResponse or onFailure then reports to the Glide callback stored in a
 * field. The response body and stream are kept in fields so that cleanup can close them once Glide
 * is done, and cancel aborts the call in flight.
 */
package network.okhttp;

import android.util.Log;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map.Entry;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.bumptech.glide.util.ContentLengthInputStream;
import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.HttpException;

import model.Synchronizer;

public class OkHttpFetcher implements DataFetcher, Callback {
    private final Call.Factory callFactory;
    private final Synchronizer glideUrl;
    private InputStream inputStream;
    private DataFetcher.DataCallback callback;
    /**
     * Volatile so that cancel, which may run on another thread, sees the call that loadData
     * assigned.
     */
    private volatile Call call;
    private ResponseBody responseBody;

    public OkHttpFetcher(Call.Factory callFactory, Synchronizer glideUrl) {
        this.callFactory = callFactory;
        this.glideUrl = glideUrl;
    }

    @Override
    public Class getDataClass() {
        return InputStream.class;
    }

    @Override
    public void cleanup() {
        try {
            if (this.inputStream != null) {
                this.inputStream.close();
            }
        } catch (IOException ignored) {
            // closing is best effort
        }

        // Closed on its own because an unsuccessful response never opens inputStream, yet its body
        // is still kept.
        if (this.responseBody != null) {
            this.responseBody.close();
        }

        this.callback = null;
    }

    @Override
    public void cancel() {
        // Read once into a local so the null check and the cancel act on the same reference.
        Call local = this.call;
        if (local != null) {
            local.cancel();
        }

    }

    @Override
    public DataSource getDataSource() {
        return DataSource.REMOTE;
    }

    @Override
    public void loadData(Priority priority, DataFetcher.DataCallback callback) {
        Request.Builder requestBuilder = (new Request.Builder()).url(this.glideUrl.getUrl());
        Iterator headerIterator = this.glideUrl.getHeaders().entrySet().iterator();

        while(headerIterator.hasNext()) {
            Entry headerEntry = (Entry)headerIterator.next();
            requestBuilder.addHeader((String)headerEntry.getKey(), (String)headerEntry.getValue());
        }

        Request request = requestBuilder.build();
        // Stored before enqueue so it is already set when a response or failure callback runs.
        this.callback = callback;
        this.call = this.callFactory.newCall(request);
        this.call.enqueue(this);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        if (Log.isLoggable("OkHttpFetcher", Log.DEBUG)) {
            Log.d("OkHttpFetcher", "OkHttp failed to obtain result", e);
        }
        this.callback.onLoadFailed(e);
    }

    @Override
    public void onResponse(Call call, Response response) {
        this.responseBody = response.body();
        if (response.isSuccessful()) {
            // checkNotNull throws if a successful response carries no body.
            long contentLength = Preconditions.checkNotNull(this.responseBody).contentLength();
            this.inputStream = ContentLengthInputStream.obtain(this.responseBody.byteStream(), contentLength);
            this.callback.onDataReady(this.inputStream);
        } else {
            // Any status outside 200–299, such as 404, is reported as an HttpException with the
            // response message and code.
            this.callback.onLoadFailed(new HttpException(response.message(), response.code()));
        }
    }
}
