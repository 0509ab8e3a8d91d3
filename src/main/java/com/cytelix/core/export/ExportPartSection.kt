/*
 * Pairs a media file's path and type with one record section; its duration is end pts minus start
 * pts.
 */
package com.cytelix.core.export

import com.cytelix.core.bean.MediaSection
import com.cytelix.core.bean.RecordSection

data class ExportPartSection(val mediaPath: String, val mediaType: MediaSection.MediaType, val recordSection: RecordSection) {
    fun getDurationPts():Long{
        return recordSection.endPts - recordSection.startPts
    }
}
