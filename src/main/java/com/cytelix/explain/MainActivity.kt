package com.cytelix.explain

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * 首页：新建视频，或继续编辑上次的草稿
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
