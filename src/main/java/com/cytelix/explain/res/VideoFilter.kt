/*
 * Album filter that applies only to video MIME types. filter returns an IncapableCause carrying a
 * toast message for a clip that fails the duration or size bound, and null to accept it.
 */
package com.cytelix.explain.res

import android.content.Context
import com.cytelix.album.matisse.MimeType
import com.cytelix.album.matisse.filter.Filter
import com.cytelix.album.matisse.internal.entity.IncapableCause
import com.cytelix.album.matisse.internal.entity.Item

class VideoFilter : Filter() {
    override fun constraintTypes(): Set<MimeType> {
        return MimeType.ofVideo()
    }

    // Rejects videos shorter than 5 s or larger than 10 GB
    override fun filter(context: Context, item: Item): IncapableCause? {
        // The check is strict, so a duration of exactly 5000 passes.
        if (item.duration < 5000) {
            return IncapableCause(
                IncapableCause.TOAST, "请选择大于5s的视频"
            )
        }
        // Multiplying by 10L promotes to Long, giving 10737418240 without Int overflow; a file of
        // exactly that size passes.
        if (item.size > 1073741824 * 10L) {
            return IncapableCause(
                IncapableCause.TOAST, "请选择小于${10}G的视频"
            )
        }
        return null
    }
}
