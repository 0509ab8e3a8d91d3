package com.cytelix.module_base.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.cytelix.module_base.R

/**
 * 底部弹出的面板：子类给出布局，contentView 在构造时即已加载；backgroundAlpha 为 true 时背景变暗
 */
abstract class BaseBottomView(ctx: Context?, backgroundAlpha: Boolean) : Dialog(ctx!!, R.style.MyDialog) {

    abstract fun getLayoutId(): Int

    val contentView: View = LayoutInflater.from(context).inflate(getLayoutId(), null, false)

    init {
        setContentView(contentView)
        setCanceledOnTouchOutside(true)
        window?.apply {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            if (backgroundAlpha) {
                addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                setDimAmount(0.5f)
            } else {
                clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
        }
    }
}
