/*
 * Wraps one Volley queue in a lazily created singleton whose HTTP stack passes each URL through
 * rewriteUrl before sending. The application context is used so the queue does not hold on to a
 * passed-in activity.
 */
package com.zenvavo.util.volley;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.zenvavo.util.Util;

/**
 * The process-wide Volley request queue. It is created on first use with the application context
 * and delivers responses on the main thread.
 */
public final class RequestQueue {
    /**
     * When set, this system property replaces the host of every request, which keeps its path
     * (local runs).
     */
    public static final String HOST_PROPERTY = "zenvavo.api.host";

    private static RequestQueue instance;

    private final com.android.volley.RequestQueue queue;

    private RequestQueue(Context context) {
        this.queue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(RequestQueue::rewriteUrl));
    }

    public static synchronized RequestQueue getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new RequestQueue(context);
        }

        return instance;
    }

    public <T> Request<T> add(@NonNull Request<T> request) {
        return queue.add(request);
    }

    private static String rewriteUrl(String url) {
        String host = System.getProperty(HOST_PROPERTY);

        // Only the encoded path is kept, so the query string and fragment are dropped. For
        // example, with the property set to H and a URL whose path is /v1/receipt and whose query
        // is ?x=1, the request goes to H/v1/receipt.
        return (Util.nullOrEmpty(host) ? url : host + Uri.parse(url).getEncodedPath());
    }
}
