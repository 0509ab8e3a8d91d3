/*
 * Flattens explain data into export parts, one per record section, and sums their lengths. Media
 * sections without record sections add nothing. Parts within a media section are ordered by start
 * pts, while the media sections keep their list order.
 */
package com.cytelix.core.export

import com.cytelix.core.bean.ExplainData
import com.cytelix.core.bean.RecordSection

fun preparePartExportSection(explainData: ExplainData): MutableList<ExportPartSection> {
    val exportSections = mutableListOf<ExportPartSection>()
    explainData.mediaSections.forEach {
        if (it.recordSections.isNotEmpty()) {
            // The sections are copied so that sorting leaves the media section's own list
            // untouched.
            val recordSections = mutableListOf<RecordSection>()
            recordSections.addAll(it.recordSections)
            if (recordSections.size>1){
                recordSections.sortBy { it.startPts }
            }
            recordSections.forEach { recordSection ->
                exportSections.add(
                    ExportPartSection(
                        it.mediaPath,
                        it.mediaType,
                        recordSection
                    )
                )
            }
        }
    }
    return exportSections
}

fun calculateDurationUs(partExportSections: List<ExportPartSection>): Long {
    // The guard is needed because reduce throws on an empty list. For example, spans 0–2,000,000
    // and 5,000,000–6,000,000 sum to 3,000,000.
    if (partExportSections.isEmpty()) return 0
    return partExportSections.map {
        it.recordSection.endPts - it.recordSection.startPts
    }.reduce { acc, l -> acc + l }
}
