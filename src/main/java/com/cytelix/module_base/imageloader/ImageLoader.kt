package com.cytelix.module_base.imageloader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

/**
 * 图片加载（Glide）
 */
class ImageLoader private constructor() {

    companion object {
        private val loader by lazy { ImageLoader() }

        @JvmStatic
        fun getInstance(): ImageLoader = loader
    }

    /**
     * 圆形图片；placeholderRes 为 0 时不设占位图
     */
    @JvmOverloads
    fun displayCircleImage(url: String?, imageView: ImageView, placeholderRes: Int = 0) {
        val request = Glide.with(imageView.context).load(url).asBitmap()
            .transform(CircleTransform(imageView.context))
        if (placeholderRes != 0) {
            request.placeholder(placeholderRes).error(placeholderRes)
        }
        request.into(imageView)
    }

    private class CircleTransform(context: Context) : BitmapTransformation(context) {
        override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
            val size = Math.min(toTransform.width, toTransform.height)
            val x = (toTransform.width - size) / 2
            val y = (toTransform.height - size) / 2
            val result = pool.get(size, size, Bitmap.Config.ARGB_8888)
                ?: Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.shader = BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
                setLocalMatrix(android.graphics.Matrix().apply { setTranslate(-x.toFloat(), -y.toFloat()) })
            }
            val r = size / 2f
            Canvas(result).drawCircle(r, r, r, paint)
            return result
        }

        override fun getId(): String = "ImageLoader.CircleTransform"
    }
}
