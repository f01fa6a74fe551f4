// Stand-in for Google Play services' advertising id client (an ad service, not served): one random id per
// process, ad tracking not limited unless a test's own call to setLimitAdTrackingEnabled says otherwise.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final String ID = UUID.randomUUID().toString();
    private static boolean limitAdTracking = false;

    /**
     * Returns at once, with no thread check and no exceptions, unlike Play services, which throws
     * IllegalStateException when called on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return new Info(ID, limitAdTracking);
    }

    public static void setLimitAdTrackingEnabled(boolean limited) {
        limitAdTracking = limited;
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
