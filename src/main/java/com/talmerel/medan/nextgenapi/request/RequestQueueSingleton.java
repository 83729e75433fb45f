/*
 * Keeps one process-wide, already started Volley queue with a disk cache; callers obtain it
 * through getInstance and submit requests with addToQueue.
 */
package com.talmerel.medan.nextgenapi.request;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

public class RequestQueueSingleton {
    private static RequestQueueSingleton mInstance;
    private RequestQueue mRequestQueue;

    public static synchronized RequestQueueSingleton getInstance(Context context) {
        // Created lazily under the class lock; the context passed on later calls is ignored.
        if (mInstance == null) {
            mInstance = new RequestQueueSingleton(context);
        }
        return mInstance;
    }

    public <T> void addToQueue(Request<T> request) {
        this.mRequestQueue.add(request);
    }

    private RequestQueueSingleton(Context context) {
        BasicNetwork network = new BasicNetwork(new HurlStack());
        // 1048576 bytes is a 1 MiB cache kept in the app's cache directory.
        DiskBasedCache cache = new DiskBasedCache(context.getCacheDir(), 1048576);
        this.mRequestQueue = new RequestQueue(cache, network);
        this.mRequestQueue.start();
    }
}
