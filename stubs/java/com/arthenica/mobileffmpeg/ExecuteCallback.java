// Stand-in for mobile-ffmpeg's ExecuteCallback (com.arthenica.mobileffmpeg): told the id and return code of an async run.
package com.arthenica.mobileffmpeg;

public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}
