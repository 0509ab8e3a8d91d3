package com.cytelix.explain

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.cytelix.core.draft.DraftInstance
import com.cytelix.explain.feature.ExplainEditActivity
import com.cytelix.explain.feature.MediaChooseActivity
import org.jetbrains.anko.startActivity

/**
 * 首页：新建视频，或继续编辑上次的草稿
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // 新建视频：进入素材选择
        findViewById<View>(R.id.new_video).setOnClickListener { startActivity<MediaChooseActivity>() }
        // 继续编辑：打开上次保存的草稿
        findViewById<View>(R.id.resume_draft).setOnClickListener {
            DraftInstance.getLastDraft()?.let { ExplainEditActivity.launchActivity(this, it) }
        }
    }

    override fun onResume() {
        super.onResume()
        // 有草稿时才显示继续编辑
        findViewById<View>(R.id.resume_draft).visibility =
            if (DraftInstance.getLastDraft() != null) View.VISIBLE else View.GONE
    }
}
