/*
 * Pairs an object type with a business type, both defaulting to empty strings.
 */
package com.cytelix.module.http.bean

data class BizTypeAndObjectType(
    val objectType: String = "",
    val businessType: String = ""
)
