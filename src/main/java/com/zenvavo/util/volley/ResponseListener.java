/*
 * Adapts Volley's separate success and error callbacks into one abstract method that takes both
 * the response and the error.
 */
package com.zenvavo.util.volley;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * One listener for both outcomes of a Volley request, so it can be passed as the response and the
 * error listener alike. Exactly one of the two arguments is non-null.
 */
public abstract class ResponseListener<T> implements Response.Listener<T>, Response.ErrorListener {

    public abstract void onResponse(T response, VolleyError error);

    @Override
    public void onResponse(T response) {
        // Subclasses branch on the error argument, which only the failure path below sets.
        onResponse(response, null);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        onResponse(null, error);
    }
}
