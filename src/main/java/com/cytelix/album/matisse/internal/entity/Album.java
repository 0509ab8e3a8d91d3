/*
 * An album in the picker: one of two synthetic entries, all media (id -1) or all videos (id -2),
 * or a media-store bucket. valueOf builds an album from a row of the cursor AlbumLoader produces,
 * reading bucket id, name, cover uri string and count by column name. The synthetic entries take
 * their display names from string resources, and buckets use their own names. isIgnoreAlbum
 * decides which bucket names are left out.
 */
package com.cytelix.album.matisse.internal.entity;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.cytelix.album.R;

/**
 * 相册：全部、全部视频，以及媒体库中的每个目录（bucket）
 */
public class Album {
    /**
     * Ids are kept as strings, so synthetic ids and bucket ids compare the same way in isAll and
     * isVideo.
     */
    public static final String ALBUM_ID_ALL = String.valueOf(-1);
    public static final String ALBUM_ID_VIDEO = String.valueOf(-2);
    /**
     * Extra column names that AlbumLoader adds next to the media-store bucket columns.
     */
    public static final String COLUMN_URI = "uri";
    public static final String COLUMN_COUNT = "count";

    /** 不展示的相册：本应用自己的工作目录与隐藏目录 */
    private static final String[] IGNORE_ALBUM_NAMES = {"SpeedPiaoquanVideo"};

    private final String mId;
    private Uri mCoverUri;
    private final String mDisplayName;
    private long mCount;

    public Album(String id, Uri coverUri, String albumName, long count) {
        mId = id;
        mCoverUri = coverUri;
        mDisplayName = albumName;
        mCount = count;
    }

    public static Album valueOf(Cursor cursor) {
        // A null cover uri string, which the all-media row carries when the library has no items,
        // gives a null cover.
        String uri = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_URI));
        return new Album(
                cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID)),
                uri == null ? null : Uri.parse(uri),
                cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)),
                cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_COUNT)));
    }

    public static boolean isIgnoreAlbum(String displayName) {
        // A null name, or a name starting with a dot, counts as ignored, as does an exact match
        // with the ignore list.
        if (displayName == null || displayName.startsWith(".")) {
            return true;
        }
        for (String name : IGNORE_ALBUM_NAMES) {
            if (name.equals(displayName)) {
                return true;
            }
        }
        return false;
    }

    public String getId() {
        return mId;
    }

    public Uri getCoverUri() {
        return mCoverUri;
    }

    public void setCoverUri(Uri coverUri) {
        mCoverUri = coverUri;
    }

    public long getCount() {
        return mCount;
    }

    public void setCount(long count) {
        mCount = count;
    }

    public boolean isAll() {
        // The constant is on the calling side of equals, so a null id gives false.
        return ALBUM_ID_ALL.equals(mId);
    }

    public boolean isVideo() {
        return ALBUM_ID_VIDEO.equals(mId);
    }

    public String getDisplayName(Context context) {
        if (isAll()) {
            return context.getString(R.string.album_name_all);
        }
        if (isVideo()) {
            return context.getString(R.string.album_name_video);
        }
        // For a bucket this is the stored display name, which may be null if the cursor had none.
        return mDisplayName;
    }
}
