/*
 * Reads rotation in degrees from a picture's EXIF tag or from a video's metadata, and reads a
 * video's stored width and height. Anything unreadable comes back as 0. Video values go through
 * readMetadata, which opens one MediaMetadataRetriever per call and releases it in finally.
 */
package com.cytelix.core.util;

import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;

/**
 * Orientation and size of pictures and videos, in degrees and pixels; 0 when unreadable.
 */
public class ExifInterfaceCompat {

    public static int getExifOrientation(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Mirrored orientations keep only their rotation and drop the flip. For example,
            // TRANSPOSE returns 90 like ROTATE_90, and FLIP_VERTICAL returns 180.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            // A missing or unreadable file gives 0, the same as an unrotated picture.
            return 0;
        }
    }

    public static int getMediaMetadataOrientation(String path) {
        int[] values = readMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        // Rotation as stored in the video, in degrees; 0 when absent or unreadable.
        return values[0];
    }

    /**
     * Width and height as stored, before the rotation is applied.
     */
    public static int[] getMediaMetadataWidthHeight(String path) {
        return readMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
    }

    /**
     * Returns one value per key, in key order, and a missing key gives 0. If the file cannot be
     * opened or a value is not an integer, that value and any not yet read stay 0.
     */
    private static int[] readMetadata(String path, int... keys) {
        int[] values = new int[keys.length];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            for (int i = 0; i < keys.length; i++) {
                String value = retriever.extractMetadata(keys[i]);
                values[i] = value == null ? 0 : Integer.parseInt(value);
            }
        } catch (Exception e) {
            // unreadable: zeros
        } finally {
            try {
                // release is wrapped because it can also throw; a failure there does not change
                // the returned values.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return values;
    }
}
