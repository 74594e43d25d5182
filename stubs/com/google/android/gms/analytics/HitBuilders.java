// Stand-in for Google Analytics' HitBuilders: builds the parameter map of a screen view hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /** Key that names a hit's type. */
    public static final String HIT_TYPE = "&t";

    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            Map<String, String> params = new HashMap<String, String>();
            params.put(HIT_TYPE, "screenview");
            return params;
        }
    }
}
