/*
 * Base fragment that inflates its layout once, keeps the root view while the view is re-created,
 * and gives a lazy-load callback the first time the page becomes visible. onCreateView either
 * inflates the layout and calls pageInit, or detaches the cached view so it can be reused.
 * Visibility comes through setUserVisibleHint, or through onViewCreated when the hint was set
 * before any view existed. Both paths call onFragmentVisibleChange, whose visible branch runs
 * lazyLoadData only while mIsInitData is still false.
 */
package com.cytelix.module_base.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.shuyu.gsyvideoplayer.utils.Debuger

abstract class BaseFragment : Fragment() {
    // 布局view
    var mRootView: View? = null
    var TAG: String = javaClass.simpleName
    /**
     * Set once lazyLoadData has run. It is public, so setting it back to false lets the next
     * visible event load again.
     */
    var mIsInitData = false
    private var viewCreated = false

    private var hasCreateView = false
    private var isFragmentVisible = false
    abstract fun getLayoutId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hasCreateView = false
        isFragmentVisible = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (mRootView == null) {
            mRootView = inflater.inflate(getLayoutId(), container, false)
            pageInit()
        } else {
            // A reused view may still be attached to the previous container, and a view that has a
            // parent cannot be added again, so it is removed first.
            if (mRootView!!.parent != null) {
                (mRootView!!.parent as ViewGroup?)?.removeView(mRootView)
            }
        }
        mRootView?.isClickable = true
        return mRootView
    }

    /**
     * 页面初始化
     * onCreateView初始化后回调
     */
    open fun pageInit() {}
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Debuger.printfError(
            "onViewCreated , hasCreateView = " + hasCreateView
                    + " , userVisibleHint = "
                    + userVisibleHint + " , " + this
        )
        // hasCreateView stays false when every earlier hint arrived before the root view existed,
        // so this is where that first visible state gets reported.
        if (!hasCreateView && userVisibleHint) {
            onFragmentVisibleChange(true)
            isFragmentVisible = true
        }
        viewCreated = true
    }

    open fun onFragmentVisibleChange(isVisible: Boolean) {
        if (isVisible) {
            lazyLoad()
        }
    }


    /**
     * 在onFragmentVisibleChage()之后回调
     * 保证只执行一次
     */
    @Synchronized
    private fun lazyLoad() {
        if (!mIsInitData) {
            lazyLoadData()
            mIsInitData = true
        }
    }

    /**
     * 是否被懒加载过
     */
    fun hasLazyLoadData(): Boolean {
        return mIsInitData
    }

    /**
     * 懒加载数据
     */
    open fun lazyLoadData() {}
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        Debuger.printfError(
            "setUserVisibleHint() -> isVisibleToUser: " + isVisibleToUser
                    + " ， mIsInitData = " + mIsInitData + " , fragment = "
                    + this + "，mRootView = " + mRootView
        )
        // Without a root view only the hint is stored; onViewCreated reads it later.
        if (mRootView == null) {
            return
        }
        hasCreateView = true
        if (isVisibleToUser) {
            onFragmentVisibleChange(true)
            isFragmentVisible = true
            return
        }
        // Hidden is reported only after a visible report, so a page that was never shown gets no
        // false event.
        if (isFragmentVisible) {
            onFragmentVisibleChange(false)
            isFragmentVisible = false
        }
    }
    override fun onResume() {
        super.onResume()
    }
    override fun onPause() {
        super.onPause()
    }
    override fun onDestroyView() {
        super.onDestroyView()
        Debuger.printfError("basefragment", "onDestroyView")
        // mRootView is kept, so this flag is the only sign that the fragment currently has no
        // view.
        viewCreated = false
    }

    fun hasViewCreated():Boolean{
        return viewCreated
    }
    override fun onDestroy() {
        super.onDestroy()
    }
}
