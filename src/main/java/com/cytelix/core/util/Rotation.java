package com.cytelix.core.util;

/**
 * Clockwise rotation of a picture in steps of 90 degrees.
 */
public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270;

    public int asInt() {
        return ordinal() * 90;
    }

    /**
     * Any multiple of 90, negative ones too (-90 is ROTATION_270); other values fall back to NORMAL.
     */
    public static Rotation fromInt(int rotation) {
        if (rotation % 90 != 0) return NORMAL;
        return values()[((rotation / 90) % 4 + 4) % 4];
    }
}
