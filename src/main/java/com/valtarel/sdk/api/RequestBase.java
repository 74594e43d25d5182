/*
 * Base for the request classes. Its constructor stores the context, creates an ApiClient and a
 * PrefManager for each instance, and obtains TasDatabase and PmsDatabase through getInstance;
 * subclasses use these fields for posting, preferences and local storage.
 */
package com.valtarel.sdk.api;

import android.content.Context;

import com.valtarel.sdk.util2.PrefManager;
import com.valtarel.sdk.database.PmsDatabase;
import com.valtarel.sdk.database.TasDatabase;
import com.valtarel.sdk.network.ApiClient;

public class RequestBase {

    protected Context context;
    protected ApiClient network;
    protected PrefManager storage;
    protected TasDatabase eventDatabase;
    protected PmsDatabase database;

    public RequestBase(Context context) {
        this.context = context;
        network = new ApiClient(this.context);
        storage = new PrefManager(context);
        eventDatabase = TasDatabase.getInstance(this.context);
        database = PmsDatabase.getInstance(this.context);
    }
}
