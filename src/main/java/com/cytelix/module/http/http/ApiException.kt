package com.cytelix.module.http.http

/**
 * A server answer with a failure code: result is the code, message the server's text.
 */
class ApiException(val result: Int, message: String?) : RuntimeException(message)
