package com.cytelix.core.util;

/**
 * Texture coordinates for the four corners of the vertex cube (bottom-left, bottom-right, top-left,
 * top-right), turned by a Rotation and optionally flipped.
 */
public class TextureRotationUtil {

    public static final float[] TEXTURE_NO_ROTATION = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    public static float[] getRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] result = new float[8];
        // turning the picture clockwise by 90 moves each corner's texture point one corner on:
        // (u, v) -> (v, 1 - u)
        int turns = rotation.asInt() / 90;
        for (int i = 0; i < 8; i += 2) {
            float u = TEXTURE_NO_ROTATION[i];
            float v = TEXTURE_NO_ROTATION[i + 1];
            for (int t = 0; t < turns; t++) {
                float nu = v;
                v = 1.0f - u;
                u = nu;
            }
            result[i] = flipHorizontal ? 1.0f - u : u;
            result[i + 1] = flipVertical ? 1.0f - v : v;
        }
        return result;
    }
}
