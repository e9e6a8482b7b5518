package com.zenvavo.util.volley;

import android.content.Context;

import androidx.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.toolbox.Volley;

/**
 * The process-wide Volley request queue. It is created on first use with the application context
 * and delivers responses on the main thread.
 */
public final class RequestQueue {
    private static RequestQueue instance;

    private final com.android.volley.RequestQueue queue;

    private RequestQueue(Context context) {
        this.queue = Volley.newRequestQueue(context.getApplicationContext());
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
}
