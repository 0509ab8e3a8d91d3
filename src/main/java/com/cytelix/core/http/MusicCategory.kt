/*
 * Immutable pair of a music category's integer id and name, with value equality.
 */
package com.cytelix.core.http

data class MusicCategory(val cateId: Int, val cateName: String)
