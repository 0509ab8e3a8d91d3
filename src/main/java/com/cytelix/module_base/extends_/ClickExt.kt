package com.cytelix.module_base.extends_

import android.view.View

private const val TRIGGER_LAST_TIME_KEY = 0x7e000001

/**
 * 防重复点击：距上次生效的点击不足 time 毫秒的点击被忽略
 */
fun <T : View> T.clickWithTrigger(time: Long = 500, block: (T) -> Unit) {
    setOnClickListener {
        val now = System.currentTimeMillis()
        val last = getTag(TRIGGER_LAST_TIME_KEY) as Long?
        if (last == null || now - last >= time) {
            setTag(TRIGGER_LAST_TIME_KEY, now)
            @Suppress("UNCHECKED_CAST")
            block(it as T)
        }
    }
}
