package com.cytelix.core.util;

import android.os.SystemClock;

/**
 * One shared stopwatch, in milliseconds.
 */
public class Ticker {

    private static final Ticker INSTANCE = new Ticker();

    private volatile long startTime = SystemClock.elapsedRealtime();

    public static Ticker Instance() {
        return INSTANCE;
    }

    public void resetTime() {
        startTime = SystemClock.elapsedRealtime();
    }

    public long elapsedTime() {
        return SystemClock.elapsedRealtime() - startTime;
    }
}
