/*
 * Wraps the list of MusicBean items found under the field objs.
 */
package com.cytelix.core.http

data class MusicListResponseData(
    val objs: List<MusicBean>
)
