package com.cytelix.module.http.bean

/**
 * One experiment's entry of abInfoData, kept whole as its JSON keys and values.
 */
class ABTestData : HashMap<String, Any?>()
