/*
 * Builds a Volley queue on first use, with a disk cache in a volley folder under the app's cache
 * directory, and starts it before the first request is added. The method is synchronized so that
 * two first calls cannot each build a queue.
 */
package com.caltanix.sdk.utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.caltanix.sdk.ContextConstantUtils;

import java.io.File;

public class NetworkUtils {

    private static RequestQueue requestQueue;

    private NetworkUtils() {

    }

    /**
     * Puts the request on the one queue of the application context; answers come on the main
     * thread.
     */
    public static synchronized void add(Request<?> request) {
        if (requestQueue == null) {
            File cacheDir = new File(ContextConstantUtils.getApplicationContext().getCacheDir(), "volley");
            requestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        requestQueue.add(request);
    }
}
