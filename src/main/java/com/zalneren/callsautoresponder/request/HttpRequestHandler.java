/*
 * Keeps one Volley RequestQueue for the process and offers three ways to use it. Tagged requests
 * are simply queued. The blocking fetches queue a request that completes a RequestFuture, then
 * wait on it for up to TIMEOUT_SEC. Form POSTs are queued with a retry policy and only log their
 * answer. Because answers arrive on the queue's own delivery thread rather than the main looper, a
 * future can be completed while its caller is blocked waiting.
 */
package com.zalneren.callsautoresponder.request;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ExecutorDelivery;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.logging.Logger;

/**
 * The app's one Volley queue. Answers are delivered on a worker thread, so the blocking fetches
 * can be called from a service's work thread and the listeners do no UI work.
 */
public class HttpRequestHandler {

    /**
     * Used both as the blocking fetches' wait limit and as each POST attempt's timeout.
     */
    private static final int TIMEOUT_SEC = 30;

    private static HttpRequestHandler instance;

    private final RequestQueue queue;

    private HttpRequestHandler(Context context) {
        // Four network dispatcher threads share a disk cache under cacheDir/volley. A
        // single-thread executor delivers responses and errors one at a time, in order.
        queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack()), 4,
                new ExecutorDelivery(Executors.newSingleThreadExecutor()));
        // A queue built by hand must be started, or the requests added to it never run.
        queue.start();
    }

    public static synchronized HttpRequestHandler getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding on to an activity.
            instance = new HttpRequestHandler(context.getApplicationContext());
        }
        return instance;
    }

    public void addRequestWithTag(Request<?> request, String tag) {
        // The tag is what Volley's cancelAll(tag) matches when dropping requests.
        request.setTag(tag);
        queue.add(request);
    }

    /** Blocking GET; null on any failure. */
    public String fetchString(String url, String tag) {
        RequestFuture<String> future = RequestFuture.newFuture();
        // The future is both listener and error listener, so get() either returns the body or
        // throws with the Volley error as the cause.
        addRequestWithTag(new StringRequest(Request.Method.GET, url, future, future), tag);
        return await(future, url);
    }

    /** Blocking GET of raw bytes (images); null on any failure. */
    public byte[] fetchBytes(String url, String tag) {
        final RequestFuture<byte[]> future = RequestFuture.newFuture();
        // This request returns the body bytes unchanged, and its errors reach the future through
        // the error listener passed to the constructor.
        addRequestWithTag(new Request<byte[]>(Request.Method.GET, url, future) {
            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(byte[] response) {
                future.onResponse(response);
            }
        }, tag);
        return await(future, url);
    }

    /** Form POST; the answer is only logged. With retry, a post that times out is sent up to twice more. */
    public void sendPost(final String url, final Map<String, String> params, boolean retry) {
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> Logger.d("HttpRequestHandler", "sendPost " + url + " response=" + response),
                error -> Logger.e("HttpRequestHandler", "sendPost " + url + " error=" + error)) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // Each attempt waits 30000 ms. With retry there are two retries, so up to three attempts.
        // In Volley's DefaultRetryPolicy the timeout grows by itself times the multiplier 1 on
        // each retry: 30 s, then 60 s, then 120 s.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_SEC * 1000, retry ? 2 : 0, 1f));
        addRequestWithTag(request, "post");
    }

    private static <T> T await(RequestFuture<T> future, String url) {
        try {
            // A timeout, an interruption and a Volley error are all logged with the URL and turned
            // into null.
            return future.get(TIMEOUT_SEC, TimeUnit.SECONDS);
        } catch (Exception e) {
            Logger.e("HttpRequestHandler", "request " + url + " failed: " + e);
            return null;
        }
    }
}
