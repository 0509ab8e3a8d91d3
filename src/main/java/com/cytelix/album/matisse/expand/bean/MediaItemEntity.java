/*
 * A selected media entry with path, MIME type, dimensions and duration in milliseconds. The type
 * checks delegate to MimeType, and isImage excludes GIFs. getSize reads real dimensions from the
 * file: videos through MediaMetadataRetriever with rotation applied, images by decoding bounds
 * only. Identity is by path: equals and hashCode both go through getPath, so a subclass that
 * resolves its path lazily takes part. An entry with no path is equal only to itself.
 */
package com.cytelix.album.matisse.expand.bean;

import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.cytelix.album.matisse.MimeType;

/**
 * 选中的媒体：路径、类型、宽高与时长；两个对象路径相同即视为同一媒体
 */
public class MediaItemEntity implements Cloneable {
    protected String path;
    protected String mimeType;
    protected int width;
    protected int height;
    protected long duration; // ms

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isVideo() {
        return MimeType.isVideo(mimeType);
    }

    /** 静态图片；gif 另由 isGif 区分 */
    public boolean isImage() {
        return MimeType.isImage(mimeType) && !isGif();
    }

    public boolean isGif() {
        return MimeType.isGif(mimeType);
    }

    /**
     * 从文件读出的宽高 {width, height}（视频按旋转角度换算为显示方向），读不到时为 {0, 0}
     */
    public int[] getSize() {
        int[] size = new int[2];
        // Reads through getPath rather than the field, so a subclass can supply the path on
        // demand.
        String path = getPath();
        if (TextUtils.isEmpty(path)) {
            // With no path, the method returns {0, 0} without touching any file.
            return size;
        }
        if (isVideo()) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                size[0] = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                size[1] = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                int rotation = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                // A quarter turn swaps the axes. For example, a 1920×1080 stream with rotation 90
                // reports {1080, 1920}.
                if (rotation == 90 || rotation == 270) {
                    size = new int[]{size[1], size[0]};
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // release is attempted even after a failure, and its own exceptions are swallowed
                // so they cannot replace the result.
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the header is read and no pixels are allocated. On a failed decode outWidth and
            // outHeight are -1, which Math.max turns into 0.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            size[0] = Math.max(options.outWidth, 0);
            size[1] = Math.max(options.outHeight, 0);
        }
        return size;
    }

    private static int parseInt(String value) {
        try {
            // Null and non-numeric metadata both become 0, so a missing rotation means no swap.
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public MediaItemEntity copy() {
        try {
            // The class implements Cloneable, so clone does not throw here. The copy is shallow,
            // but this class's fields are primitives or Strings.
            return (MediaItemEntity) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MediaItemEntity)) return false;
        String path = getPath();
        // The other object's getPath is called, which may run its own lazy lookup.
        return path != null && path.equals(((MediaItemEntity) o).getPath());
    }

    @Override
    public int hashCode() {
        String path = getPath();
        return path == null ? 0 : path.hashCode();
    }
}
