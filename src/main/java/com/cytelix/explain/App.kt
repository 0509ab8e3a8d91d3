package com.cytelix.explain

import android.app.Application
import com.cytelix.core.nui.NuiManager
import com.cytelix.album.matisse.expand.MediaSelectionSpec
import com.cytelix.core.util.mmkv.MMKVUtil
import com.cytelix.module.http.HttpModuleGlobal
import com.cytelix.module_base.AppContext

open class App : Application() {

    companion object {
        private const val AGREE_PRIVACY_KEY = "AGREE_PRIVACY_KEY"
        private lateinit var instance: App

        @JvmStatic
        fun instance(): App = instance
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        AppContext.init(this)
        MMKVUtil.init(this)
        MediaSelectionSpec.context = this
        HttpModuleGlobal.register(AppHttpModuleProvider(this))
        NuiManager.init(this)
    }

    fun isAgreePrivacy(): Boolean = MMKVUtil.getBoolean(AGREE_PRIVACY_KEY, false)

    fun agreePrivacy() {
        MMKVUtil.putBoolean(AGREE_PRIVACY_KEY, true)
    }
}
