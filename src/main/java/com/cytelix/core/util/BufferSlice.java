package com.cytelix.core.util;

/**
 * Cuts a stream of PCM samples into slices of a fixed number of samples. Samples left over after
 * the last whole slice are kept and lead the next input.
 */
public class BufferSlice {

    public interface OnSliceRangeListener {
        void onSlice(short[] slice, int size);
    }

    private final short[] pending;
    private int pendingSize = 0;

    public BufferSlice(int sliceSize) {
        pending = new short[sliceSize];
    }

    /**
     * Calls the listener once per whole slice, in order; timeMs and durationMs describe the input.
     */
    public void input(short[] data, int size, int timeMs, int durationMs, OnSliceRangeListener listener) {
        int offset = 0;
        while (offset < size) {
            int count = Math.min(pending.length - pendingSize, size - offset);
            System.arraycopy(data, offset, pending, pendingSize, count);
            pendingSize += count;
            offset += count;
            if (pendingSize == pending.length) {
                pendingSize = 0;
                listener.onSlice(pending.clone(), pending.length);
            }
        }
    }

    /** Drops the samples kept for the next input. */
    public void clear() {
        pendingSize = 0;
    }
}
