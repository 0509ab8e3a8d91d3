/*
 * Builds the JSON init ticket for the speech SDK's online synthesis. It combines the given key and
 * token with a fixed gateway, this device's id from NuiUtils and the SDK's model directory.
 */
package com.cytelix.core.nui

import com.alibaba.idst.nui.CommonUtils
import com.cytelix.module_base.AppContext
import org.json.JSONObject

object NuiHelper {

    /**
     * 语音合成初始化参数：appKey 与 token 来自服务端下发，workspace 为 NuiManager.init 拷贝资源的目录
     */
    fun genInitTicket(appKey: String, token: String): String {
        val ticket = JSONObject()
        ticket.put("app_key", appKey)
        ticket.put("token", token)
        ticket.put("url", "wss://nls-gateway.cn-shanghai.aliyuncs.com:443/ws/v1")
        ticket.put("device_id", NuiUtils.getDeviceId())
        ticket.put("workspace", CommonUtils.getModelPath(AppContext.instance()))
        // 2 = 在线语音合成
        ticket.put("mode_type", "2")
        return ticket.toString()
    }
}
