package com.cytelix.explain

import android.app.Application
import android.content.Context
import android.provider.Settings
import android.util.Log
import com.cytelix.explain.util.ChannelUtil
import com.cytelix.module.http.bean.HttpCommonParams
import com.cytelix.module.http.provider.HttpModuleProvider
import java.util.UUID

/**
 * The app's side of the http module. Every server address is the setting server_address: the
 * SharedPreferences value SETTINGS/KEY_SERVER_ADDRESS if set, else R.string.server_address. It is
 * read on every request, so a changed setting applies to the next one.
 */
class AppHttpModuleProvider(private val app: Application) : HttpModuleProvider {

    companion object {
        const val SETTINGS = "server_settings"
        const val KEY_SERVER_ADDRESS = "server_address"
        private const val APP_TYPE = "20"
    }

    private val sessionId = UUID.randomUUID().toString()

    override fun injectHttpCommonParams(): HttpCommonParams {
        val server = app.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
            .getString(KEY_SERVER_ADDRESS, null) ?: app.getString(R.string.server_address)
        val androidId = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        @Suppress("DEPRECATION")
        val versionName = app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
        return HttpCommonParams(
            microServerAddress = server, longVideoServerAddress = server,
            commonServerAddress = server, searchMaterialAddress = server,
            uploadTempToken = "", appType = APP_TYPE, machineCode = androidId, loginUid = 0, token = "",
            sessionId = sessionId, subSessionId = sessionId, androidId = androidId,
            appChannel = ChannelUtil.getWalleChannel(app), versionName = versionName
        )
    }

    override fun getApplicationContext(): Context = app

    override fun onHttpErrorCode(code: Int) {
        Log.w("AppHttpModuleProvider", "server answered with error code $code")
    }
}
