/*
 * Builds the album list from one media-store query over all non-empty images and videos, newest
 * first. loadInBackground walks the rows once and groups them by bucket in a linked map. Buckets
 * keep the order of their newest item, and each bucket's first row becomes its cover. The result
 * is a MatrixCursor: the all-media row first, then an all-videos row if enabled and non-empty,
 * then the buckets. Both synthetic rows leave out items from ignored buckets.
 */
package com.cytelix.album.matisse.internal.loader;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.loader.content.CursorLoader;

import com.cytelix.album.matisse.MimeType;
import com.cytelix.album.matisse.internal.entity.Album;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 读取相册列表：第一行为全部，其次为全部视频（可选），然后按目录（bucket）汇总，每行带封面与数量
 */
public class AlbumLoader extends CursorLoader {
    private static final Uri QUERY_URI = MediaStore.Files.getContentUri("external");
    private static final String[] COLUMNS = {
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            Album.COLUMN_URI,
            Album.COLUMN_COUNT};
    /**
     * Order matters: the loop reads _ID, bucket id, name and MIME type by index 0 to 3.
     */
    private static final String[] PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE};
    /**
     * Only image and video media types pass, and only files with a positive size, so zero-byte
     * entries are skipped.
     */
    private static final String SELECTION = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=? OR "
            + MediaStore.Files.FileColumns.MEDIA_TYPE + "=?) AND " + MediaStore.MediaColumns.SIZE + ">0";
    private static final String[] SELECTION_ARGS = {
            String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
            String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)};
    /**
     * Newest first is what makes the first row seen, both per bucket and overall, the cover.
     */
    private static final String ORDER_BY = MediaStore.MediaColumns.DATE_MODIFIED + " DESC";

    private final boolean mShowVideoAlbum;

    private AlbumLoader(Context context, boolean showVideoAlbum) {
        super(context, QUERY_URI, PROJECTION, SELECTION, SELECTION_ARGS, ORDER_BY);
        mShowVideoAlbum = showVideoAlbum;
    }

    public static CursorLoader newInstance(Context context, boolean showVideoAlbum) {
        return new AlbumLoader(context, showVideoAlbum);
    }

    @Override
    public Cursor loadInBackground() {
        // A null cursor yields an empty result with no all-media row.
        Cursor files = super.loadInBackground();
        MatrixCursor albums = new MatrixCursor(COLUMNS);
        if (files == null) {
            return albums;
        }
        Map<Long, Object[]> buckets = new LinkedHashMap<>();
        long total = 0;
        long videoCount = 0;
        Uri allCover = null;
        Uri videoCover = null;
        try {
            while (files.moveToNext()) {
                long id = files.getLong(0);
                long bucketId = files.getLong(1);
                // The video flag picks the collection the cover uri points into. Anything else,
                // including a null MIME type, is treated as an image.
                boolean video = MimeType.isVideo(files.getString(3));
                Uri uri = ContentUris.withAppendedId(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                Object[] row = buckets.get(bucketId);
                if (row == null) {
                    // The row layout matches COLUMNS: id as a string, display name, cover uri
                    // string and count.
                    row = new Object[]{String.valueOf(bucketId), files.getString(2), uri.toString(), 0L};
                    buckets.put(bucketId, row);
                }
                // Every item counts toward its own bucket's row regardless of the ignore check
                // below, and this loader still emits rows for ignored buckets.
                row[3] = (Long) row[3] + 1;
                // 被忽略相册的媒体不计入全部与全部视频
                if (Album.isIgnoreAlbum((String) row[1])) continue;
                // The first counted item is the newest overall, so it becomes the all-media cover.
                if (allCover == null) allCover = uri;
                total++;
                if (video) {
                    if (videoCover == null) videoCover = uri;
                    videoCount++;
                }
            }
        } finally {
            // Closing in finally releases the query cursor even if reading throws.
            files.close();
        }
        // The all-media row is always emitted, even with a zero total and a null cover. Its name
        // column is null because Album supplies that name from resources.
        albums.addRow(new Object[]{Album.ALBUM_ID_ALL, null, allCover == null ? null : allCover.toString(), total});
        // videoCount > 0 means videoCover was set, so toString cannot hit null.
        if (mShowVideoAlbum && videoCount > 0) {
            albums.addRow(new Object[]{Album.ALBUM_ID_VIDEO, null, videoCover.toString(), videoCount});
        }
        // Buckets come out in insertion order, which is the order of each bucket's newest item.
        for (Object[] row : buckets.values()) {
            albums.addRow(row);
        }
        return albums;
    }
}
