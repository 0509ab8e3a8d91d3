/*
 * Device description whose platform defaults to "android"; the other fields are nullable and
 * default to empty.
 */
package com.cytelix.module.http.bean

data class MachineInfo(
    val brand: String? = "",
    val model: String? = "",
    val system: String? = "",
    val platform: String = "android",
)
