/*
 * Implements the image loading contract with Glide, building one request per call that decodes the
 * Uri and targets the given ImageView; thumbnails are square center crops, and full images are
 * fit-center at high priority.
 */
package com.cytelix.album.matisse.engine.impl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.cytelix.album.matisse.engine.ImageEngine;

public class GlideEngine implements ImageEngine {

    @Override
    public void loadThumbnail(Context context, int size, Drawable placeholder, ImageView imageView, Uri uri) {
        // Decoded as a bitmap and resized to size by size, so the center crop fills a square cell.
        Glide.with(context)
                .load(uri)
                .asBitmap()
                .placeholder(placeholder)
                .centerCrop()
                .override(size, size)
                .into(imageView);
    }

    @Override
    public void loadGifThumbnail(Context context, int size, Drawable placeholder, ImageView imageView, Uri uri) {
        // Same request as the still thumbnail: asBitmap yields a single still frame, so grid cells
        // do not animate.
        Glide.with(context)
                .load(uri)
                .asBitmap()
                .placeholder(placeholder)
                .centerCrop()
                .override(size, size)
                .into(imageView);
    }

    @Override
    public void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        Glide.with(context)
                .load(uri)
                .asBitmap()
                .priority(Priority.HIGH)
                .fitCenter()
                .override(resizeX, resizeY)
                .into(imageView);
    }

    @Override
    public void loadGifImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        // asGif keeps the animation, matching supportAnimatedGif returning true, and fitCenter
        // scales it to fit within resizeX by resizeY.
        Glide.with(context)
                .load(uri)
                .asGif()
                .priority(Priority.HIGH)
                .fitCenter()
                .override(resizeX, resizeY)
                .into(imageView);
    }

    @Override
    public boolean supportAnimatedGif() {
        return true;
    }
}
