/*
 * Logs each analytics event through one shared instance.
 */
package cc.eduven.com.chefchili.utils;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the app's analytics service, which is not rebuilt here: each event goes to the log.
 */
public final class AnalyticsHelper {
    private static final AnalyticsHelper INSTANCE = new AnalyticsHelper();

    public static AnalyticsHelper getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String category, String action, String label) {
        Log.i("AnalyticsHelper", category + " / " + action + " / " + label);
    }
}
