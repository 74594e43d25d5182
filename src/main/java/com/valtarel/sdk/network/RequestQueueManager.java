/*
 * Provides one shared, already-started Volley RequestQueue for the SDK's API calls. The queue uses
 * no response cache and six network threads, and sends over HurlStack with a TLS socket factory
 * from SslSocketFactories. ApiClient hands its requests to addRequest().
 */
package com.valtarel.sdk.network;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;
import com.valtarel.sdk.push.mqtt.SslSocketFactories;

public class RequestQueueManager {
    private final int threadPoolSize = 6;
    private RequestQueue requestQueue = null;

    /**
     * Builds and starts the queue when the instance is created, so requests added later are
     * dispatched at once.
     */
    private RequestQueueManager() {
        if (requestQueue == null) {
            BasicNetwork network = new BasicNetwork(new HurlStack(null, SslSocketFactories.createDefaultSocketFactory("TLS")));
            requestQueue = new RequestQueue(new NoCache(), network, threadPoolSize);
            requestQueue.start();
        }
    }

    public static RequestQueueManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void addRequest(StringRequest request) {
        // Requests are dropped silently when no queue exists.
        if (requestQueue != null)
            requestQueue.add(request);
    }

    public RequestQueue getQueue() {
        return requestQueue;
    }

    /**
     * Holder idiom: INSTANCE is created when getInstance() first touches this class, and JVM class
     * initialization makes that happen once.
     */
    private static class InstanceHolder {
        private static final RequestQueueManager INSTANCE = new RequestQueueManager();
    }
}
