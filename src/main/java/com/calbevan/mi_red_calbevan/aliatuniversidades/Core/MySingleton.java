/*
 * Creates one Volley request queue on first use and shares it for the life of the process; every
 * request added through addToRequestQue goes to it.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the process's shared Volley queue, built from the application context.
 */
public class MySingleton {

    private static MySingleton mInstance;
    private final RequestQueue requestQueue;

    private MySingleton(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized MySingleton getmInstance(Context context) {
        // Only the first caller's context is used; later contexts are ignored.
        if (mInstance == null) {
            mInstance = new MySingleton(context);
        }
        return mInstance;
    }

    public <T> void addToRequestQue(Request<T> request) {
        requestQueue.add(request);
    }
}
