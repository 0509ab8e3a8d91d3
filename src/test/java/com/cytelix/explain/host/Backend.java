package com.cytelix.explain.host;

import android.content.Context;

import com.cytelix.explain.AppHttpModuleProvider;

import org.robolectric.RuntimeEnvironment;

import standin.StandInBackend;

/**
 * Host: starts the stand-in backend (once) and points the app's server setting at it. Robolectric
 * clears SharedPreferences before each test, so tests call this in each test (or in @Before).
 */
public final class Backend {
    private Backend() {
    }

    /** Returns the backend's base URL, e.g. "http://127.0.0.1:41234/". */
    public static String start() {
        String url = StandInBackend.start();
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(AppHttpModuleProvider.SETTINGS, Context.MODE_PRIVATE)
                .edit().putString(AppHttpModuleProvider.KEY_SERVER_ADDRESS, url).commit();
        return url;
    }
}
