// Stand-in for mobile-ffmpeg's Config (com.arthenica.mobileffmpeg): return codes and the output of the last run.
package com.arthenica.mobileffmpeg;

import android.util.Log;

public class Config {
    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;

    static volatile String lastCommandOutput = "";

    /** Logs the console output of the last ffmpeg run at the given android.util.Log priority. */
    public static void printLastCommandOutput(int logPriority) {
        Log.println(logPriority, "mobile-ffmpeg", lastCommandOutput);
    }
}
