/*
 * Stores a single ExplainData draft as Gson JSON under one MMKV key, so each save replaces the
 * previous draft.
 */
package com.cytelix.core.draft

import com.google.gson.Gson
import com.cytelix.core.bean.ExplainData
import com.cytelix.core.util.mmkv.MMKVUtil

object DraftInstance {

    const val LAST_DRAFT_KEY = "LAST_DRAFT_KEY_V3"

    fun saveDraft(explainData: ExplainData){
        // Any serialization or storage error is swallowed.
        try {
            val json = Gson().toJson(explainData)
            MMKVUtil.putString(LAST_DRAFT_KEY, json)
        }catch (e:Throwable){}
    }

    fun getLastDraft() :ExplainData?{
        val json = MMKVUtil.getString(LAST_DRAFT_KEY, "")
        // An empty stored string means no draft; a parse failure also returns null.
        if (json.isEmpty()) return null
        try {
            return Gson().fromJson(json,ExplainData::class.java)
        }catch (e:Throwable){}
        return null
    }
}
