/*
 * Search keyword plus paging, which defaults to page 1 with 200 items per page.
 */
package com.cytelix.core.http

data class MusicSearchRequestBody(val keyWord: String, val pageNo: Int = 1, val pageSize: Int = 200)
