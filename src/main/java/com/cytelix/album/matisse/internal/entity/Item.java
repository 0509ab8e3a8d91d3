/*
 * One image or video row from the media store, read by valueOf from a cursor whose projection
 * includes id, MIME type, size, duration, width and height. The constructor derives a content uri
 * from the id, choosing the image, video or generic files collection by MIME prefix, so callers
 * can open the item without a path.
 */
package com.cytelix.album.matisse.internal.entity;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.cytelix.album.matisse.MimeType;

/**
 * 媒体库中的一条图片/视频
 */
public class Item {
    public final long id;
    public final String mimeType;
    public final Uri contentUri;
    public final long size;
    public final long duration; // ms
    public final int width;
    public final int height;

    private Item(long id, String mimeType, long size, long duration, int width, int height) {
        this.id = id;
        this.mimeType = mimeType;
        Uri contentUri;
        // This runs after mimeType is assigned because isImage and isVideo read it. A GIF starts
        // with image, so it gets the images collection. An unknown or null type falls to the files
        // collection.
        if (isImage()) {
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (isVideo()) {
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else {
            contentUri = MediaStore.Files.getContentUri("external");
        }
        // For example, id 42 with video/mp4 gives the video collection uri with /42 appended.
        this.contentUri = ContentUris.withAppendedId(contentUri, id);
        this.size = size;
        this.duration = duration;
        this.width = width;
        this.height = height;
    }

    public static Item valueOf(Cursor cursor) {
        // getColumnIndexOrThrow throws if any of these six columns is missing, so the query has to
        // project all of them. AlbumMediaLoader's projection does.
        return new Item(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)),
                cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)),
                cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION)),
                cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.WIDTH)),
                cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.HEIGHT)));
    }

    public boolean isImage() {
        return MimeType.isImage(mimeType);
    }

    public boolean isGif() {
        return MimeType.isGif(mimeType);
    }

    public boolean isVideo() {
        return MimeType.isVideo(mimeType);
    }
}
