/*
 * Keeps per-install SDK state in a private SharedPreferences file: a one-shot first-start flag, a
 * random analytic id created on first request, and a disposable id set by callers. Writes use
 * apply(), so they reach disk asynchronously, but later reads through the same preferences see
 * them at once.
 */
package com.dallero.deeplink.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class SdkPrefs {
    private static final String DISPOSABLE_ID = "DISPOSABLE_ID";
    private static final String FIRST_START = "first_start";
    private static final String INSTALL_ANALYTIC_KEY = "INSTALL_ANALYTIC_ID";
    private final SharedPreferences prefs;

    public SdkPrefs(Context context) {
        this.prefs = createPrefs(context);
    }

    /**
     * Returns true only while the stored flag is absent or true. That same call stores false, so
     * each later call returns false, even in a new process.
     */
    public boolean isFirstStart() {
        boolean firstStart = prefs.getBoolean(FIRST_START, true);
        if (firstStart) {
            prefs.edit().putBoolean(FIRST_START, false).apply();
        }
        return firstStart;
    }

    /**
     * The first call creates a random UUID and saves it; every later call returns that same
     * string.
     */
    public String getAnalyticId() {
        String analyticId = prefs.getString(INSTALL_ANALYTIC_KEY, null);
        if (analyticId == null) {
            analyticId = UUID.randomUUID().toString();
            prefs.edit().putString(INSTALL_ANALYTIC_KEY, analyticId).apply();
        }

        return analyticId;
    }

    public String getDisposableId() {
        // Returns "" when no id has been set.
        return prefs.getString(DISPOSABLE_ID, "");
    }

    public void setDisposableId(String did) {
        prefs.edit().putString(DISPOSABLE_ID, did).apply();
    }

    /**
     * Protected, so a subclass may override it. Using the application context ties the file to the
     * app rather than to one activity.
     */
    protected SharedPreferences createPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("instal_deeplink", Context.MODE_PRIVATE);
    }
}
