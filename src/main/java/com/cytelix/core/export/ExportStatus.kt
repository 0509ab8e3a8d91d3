/*
 * Lists the export states, each with a user-facing description string.
 */
package com.cytelix.core.export

enum class ExportStatus(val desc: String) {
    Prepared("未开始"),Exporting("合成中，请稍等"),Fail("合成失败，请重试"),Complete("合成完成")
}
