/*
 * A media entry from the device's media library whose file path is resolved lazily. getPath
 * queries the content resolver for the DATA column of the item's uri the first time the path is
 * needed. It stores the result in the inherited path field, so later calls, and equals and
 * hashCode, reuse it.
 */
package com.cytelix.album.matisse.expand.bean;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.cytelix.album.matisse.expand.MediaSelectionSpec;

/**
 * 来自媒体库的媒体：路径在第一次用到时按 uri 从媒体库查出
 */
public class AlbumMediaItem extends MediaItemEntity {
    private Uri uri;
    private long fileSize; // bytes

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    @Override
    public String getPath() {
        Application context = MediaSelectionSpec.INSTANCE.getContext();
        // The lookup runs only while path is unset and both a uri and the shared context exist.
        // Otherwise the current path, possibly null, is returned. If the query finds no row, path
        // stays null and the next call queries again.
        if (path == null && uri != null && context != null) {
            // try-with-resources closes the cursor even if reading the column throws.
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
            }
        }
        return path;
    }

    @Override
    public AlbumMediaItem copy() {
        // super.copy clones the runtime class, so the cast holds and uri and fileSize are carried
        // into the copy.
        return (AlbumMediaItem) super.copy();
    }
}
