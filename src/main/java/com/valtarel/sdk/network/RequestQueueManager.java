package com.valtarel.sdk.network;

import com.a.b.a.e;
import com.a.b.a.h;
import com.a.b.a.j;
import com.a.b.m;
import com.valtarel.sdk.push.mqtt.SslSocketFactories;

public class RequestQueueManager {
    private final int maxRetries = 6;
    private m requestQueue = null;

    private RequestQueueManager() {
        if (requestQueue == null) {
            com.a.b.a.a_2 cache = new com.a.b.a.a_2(new e(null, SslSocketFactories.createDefaultSocketFactory("TLS")));
            requestQueue = new m(new h(), cache, maxRetries);
            requestQueue.a();
        }
    }

    public static RequestQueueManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void addRequest(j request) {
        if (requestQueue != null)
            requestQueue.a(request);
    }

    public m getQueue() {
        return requestQueue;
    }

    private static class InstanceHolder {
        private static final RequestQueueManager INSTANCE = new RequestQueueManager();
    }
}
