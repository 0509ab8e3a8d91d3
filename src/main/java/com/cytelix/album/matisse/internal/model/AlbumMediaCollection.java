/*
 * Connects a FragmentActivity's LoaderManager to AlbumMediaLoader for one album and forwards the
 * media cursor to AlbumMediaCallbacks. onCreate must come first. loadFromVideoCreate records the
 * album and starts the loader, and onCreateLoader builds the query from that album. Results after
 * onDestroy, or after the activity is gone, are dropped.
 */
package com.cytelix.album.matisse.internal.model;

import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cytelix.album.matisse.internal.entity.Album;
import com.cytelix.album.matisse.internal.loader.AlbumMediaLoader;

import java.lang.ref.WeakReference;

/**
 * 通过 LoaderManager 读取一个相册中的媒体
 */
public class AlbumMediaCollection implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final int LOADER_ID = 2;
    private WeakReference<FragmentActivity> mContext;
    private LoaderManager mLoaderManager;
    private AlbumMediaCallbacks mCallbacks;
    private Album mAlbum;

    public void onCreate(@NonNull FragmentActivity context, @NonNull AlbumMediaCallbacks callbacks) {
        mContext = new WeakReference<>(context);
        mLoaderManager = LoaderManager.getInstance(context);
        mCallbacks = callbacks;
    }

    public void onDestroy() {
        if (mLoaderManager != null) {
            mLoaderManager.destroyLoader(LOADER_ID);
        }
        mCallbacks = null;
    }

    public void loadFromVideoCreate(@Nullable Album target) {
        mAlbum = target;
        // mAlbum is read only when a loader is created. While a loader with this id exists,
        // initLoader reuses it and does not read mAlbum again.
        mLoaderManager.initLoader(LOADER_ID, null, this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        return AlbumMediaLoader.newInstance(mContext.get(), mAlbum);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // Drops the result if the activity has been collected or onDestroy has cleared the
        // callbacks.
        if (mContext.get() == null || mCallbacks == null) {
            return;
        }
        mCallbacks.onAlbumMediaLoad(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        if (mContext.get() == null || mCallbacks == null) {
            return;
        }
        mCallbacks.onAlbumMediaReset();
    }

    public interface AlbumMediaCallbacks {
        void onAlbumMediaLoad(Cursor cursor);

        void onAlbumMediaReset();
    }
}
