/*
 * Connects a FragmentActivity's LoaderManager to AlbumLoader and forwards the album cursor to
 * AlbumCallbacks. Call onCreate, then loadAlbums, then onDestroy. The activity is held weakly and
 * the callbacks are cleared on destroy, so results arriving afterwards are dropped. The class also
 * keeps the index of the selected album for the caller to save and restore.
 */
package com.cytelix.album.matisse.internal.model;

import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cytelix.album.matisse.internal.loader.AlbumLoader;

import java.lang.ref.WeakReference;

/**
 * 通过 LoaderManager 从媒体库读取相册列表，并记住当前选中的相册
 */
public class AlbumCollection implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * AlbumMediaCollection uses id 2, so both loaders can share one activity's LoaderManager.
     */
    private static final int LOADER_ID = 1;
    private WeakReference<FragmentActivity> mContext;
    private LoaderManager mLoaderManager;
    private AlbumCallbacks mCallbacks;
    private boolean mShowVideoAlbum;
    /**
     * Held only in memory. Restoring it after recreation is up to the caller, through
     * setStateCurrentSelection.
     */
    private int mCurrentSelection;

    public void onCreate(FragmentActivity activity, AlbumCallbacks callbacks, boolean showVideoAlbum) {
        mContext = new WeakReference<>(activity);
        mLoaderManager = LoaderManager.getInstance(activity);
        mCallbacks = callbacks;
        // Read only when the loader is created, in onCreateLoader.
        mShowVideoAlbum = showVideoAlbum;
    }

    public void onDestroy() {
        if (mLoaderManager != null) {
            mLoaderManager.destroyLoader(LOADER_ID);
        }
        mCallbacks = null;
    }

    public void loadAlbums() {
        // initLoader reuses an existing loader with this id and redelivers its last cursor instead
        // of querying again. onCreate must run first, or mLoaderManager is null.
        mLoaderManager.initLoader(LOADER_ID, null, this);
    }

    public int getCurrentSelection() {
        return mCurrentSelection;
    }

    public void setStateCurrentSelection(int currentSelection) {
        mCurrentSelection = currentSelection;
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        return AlbumLoader.newInstance(mContext.get(), mShowVideoAlbum);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // Drops the result if the activity has been collected or onDestroy has cleared the
        // callbacks.
        if (mContext.get() == null || mCallbacks == null) {
            return;
        }
        mCallbacks.onAlbumLoad(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        if (mContext.get() == null || mCallbacks == null) {
            return;
        }
        mCallbacks.onAlbumReset();
    }

    public interface AlbumCallbacks {
        void onAlbumLoad(Cursor cursor);

        void onAlbumReset();
    }
}
