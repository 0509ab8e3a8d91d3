/*
 * Wraps the process-wide default MMKV store with typed put and get calls keyed by string. init
 * must run before the first get or put, because that first access creates the store lazily.
 */
package com.cytelix.core.util.mmkv

import android.content.Context
import android.util.Log
import com.tencent.mmkv.MMKV

object MMKVUtil {
    private val kv: MMKV by lazy { MMKV.defaultMMKV() }

    fun init(context: Context) {
        // MMKV.initialize returns the storage root directory, and that directory is logged here.
        Log.e("MMKVUtil", MMKV.initialize(context))
    }

    fun putBoolean(key: String, value: Boolean) {
        kv.encode(key, value)
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return kv.decodeBool(key, defaultValue)
    }

    fun putInt(key: String, value: Int) {
        kv.encode(key, value)
    }

    fun getInt(key: String, defaultValue: Int): Int {
        return kv.decodeInt(key, defaultValue)
    }

    fun putString(key: String, value: String) {
        kv.encode(key, value)
    }

    fun getString(key: String, defaultValue: String): String {
        // A null from decodeString becomes an empty string.
        return kv.decodeString(key, defaultValue) ?: ""
    }

    fun putLong(key: String, value: Long) {
        kv.encode(key, value)
    }

    fun getLong(key: String, defaultValue: Long): Long {
        return kv.getLong(key, defaultValue)
    }
}
