/*
 * Loads the media of one album as a cursor of items, newest first, with the columns Item.valueOf
 * reads. newInstance builds the selection: videos only for the all-videos album, images and videos
 * otherwise. A real bucket is filtered to its own id. The two synthetic albums exclude every
 * bucket id registered through addExcludeAlbumId. That registry is static and shared, and it is
 * read when a loader is created, so ids must be added before that to take effect.
 */
package com.cytelix.album.matisse.internal.loader;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.loader.content.CursorLoader;

import com.cytelix.album.matisse.internal.entity.Album;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 读取一个相册中的图片与视频（新的在前）；被忽略的相册不计入全部与全部视频
 */
public class AlbumMediaLoader extends CursorLoader {
    private static final Uri QUERY_URI = MediaStore.Files.getContentUri("external");
    private static final String[] PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE,
            MediaStore.Video.VideoColumns.DURATION,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT};
    private static final String MEDIA_TYPE = MediaStore.Files.FileColumns.MEDIA_TYPE;
    /**
     * Synthetic albums leave out buckets by id through the registry, not by name.
     */
    private static final String BUCKET_ID = MediaStore.Images.Media.BUCKET_ID;
    private static final String ORDER_BY = MediaStore.MediaColumns.DATE_MODIFIED + " DESC";
    private static final String IMAGE = String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
    private static final String VIDEO = String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);

    /**
     * LinkedHashSet keeps insertion order and drops duplicate ids. Both static methods synchronize
     * on the class, so an add cannot interleave with building a selection.
     */
    private static final Set<String> sExcludeAlbumIds = new LinkedHashSet<>();

    private AlbumMediaLoader(Context context, String selection, String[] selectionArgs) {
        super(context, QUERY_URI, PROJECTION, selection, selectionArgs, ORDER_BY);
    }

    public static synchronized void addExcludeAlbumId(String albumId) {
        sExcludeAlbumIds.add(albumId);
    }

    public static synchronized CursorLoader newInstance(Context context, Album album) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<>();
        // For example, the all-videos album with excluded ids 5 and 9 gives media_type=? AND
        // bucket_id NOT IN (?,?) AND _size>0, with args: the video type, 5, 9.
        if (album.isVideo()) {
            selection.append(MEDIA_TYPE).append("=?");
            args.add(VIDEO);
        } else {
            selection.append("(").append(MEDIA_TYPE).append("=? OR ").append(MEDIA_TYPE).append("=?)");
            args.add(IMAGE);
            args.add(VIDEO);
        }
        if (album.isAll() || album.isVideo()) {
            // An empty NOT IN () is not valid SQL, so the clause is added only when there are ids.
            if (!sExcludeAlbumIds.isEmpty()) {
                selection.append(" AND ").append(BUCKET_ID).append(" NOT IN (");
                String separator = "";
                for (String id : sExcludeAlbumIds) {
                    // Placeholders pass the ids as bound arguments instead of as text in the SQL.
                    selection.append(separator).append("?");
                    separator = ",";
                    args.add(id);
                }
                selection.append(")");
            }
        } else {
            selection.append(" AND ").append(BUCKET_ID).append("=?");
            // For a bucket album, getId is the bucket id string AlbumLoader wrote into the row.
            args.add(album.getId());
        }
        // This is the same positive-size rule AlbumLoader applies, so a bucket's items are
        // filtered the way its count was.
        selection.append(" AND ").append(MediaStore.MediaColumns.SIZE).append(">0");
        return new AlbumMediaLoader(context, selection.toString(), args.toArray(new String[0]));
    }
}
