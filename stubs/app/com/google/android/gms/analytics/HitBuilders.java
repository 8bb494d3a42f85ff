// Stand-in for Google Analytics' HitBuilders (play-services-analytics, left out because it
// conflicts with firebase). Only AppViewBuilder, the screen-view hit LayoutUtils sends.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class AppViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
