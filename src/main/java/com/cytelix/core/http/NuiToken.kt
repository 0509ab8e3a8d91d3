/*
 * Holds an appkey and token as two immutable strings with value equality.
 */
package com.cytelix.core.http

data class NuiToken(val appkey: String, val token: String)
