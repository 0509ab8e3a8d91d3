/*
 * Flattens the explanation's media sections, then shows two export pages, whole and partial, in a
 * view pager. Each page's fragment produces an output video and reports back through
 * ExportModeListener. Selecting a page sets exportMode, which drives the tab icons, the save
 * button's alpha and isPageResume. Save writes the current page's finished output to the album
 * once per path. Complete returns to MainActivity, asking first when an export finished but
 * nothing was saved. On finishing, onStop clears temporary export files and cancels the fragments.
 */
package com.cytelix.explain.feature

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.cytelix.core.bean.ExplainData
import com.cytelix.core.bean.MediaSection
import com.cytelix.core.export.ExportMode
import com.cytelix.core.export.ExportStatus
import com.cytelix.core.export.fragment.ExportModeFragment
import com.cytelix.core.export.fragment.ExportModeListener
import com.cytelix.core.util.FileUtils
import com.cytelix.core.util.saveVideoToAlbum
import com.cytelix.core.widget.window.ConfirmWindow
import com.cytelix.explain.R
import com.cytelix.module.http.bean.BizTypeAndObjectType
import com.cytelix.module.http.bean.bizTypeAndObjectTypeReport
import com.cytelix.module_base.util.CommonUtil
import com.cytelix.module_base.util.ToastUtil
import com.cytelix.module_base.widget.viewpager.BetterFragmentStatePagerAdapter
import com.cytelix.module_base.widget.viewpager.OnPageChangeListenerAdapter
import com.shuyu.gsyvideoplayer.GSYVideoManager

import com.cytelix.album.matisse.expand.MediaSelectionSpec
import com.cytelix.explain.MainActivity

import kotlinx.android.synthetic.main.activity_export.*

import org.jetbrains.anko.startActivity

class ExportActivity : AppCompatActivity(), ExportModeListener {
    /**
     * Pager index used to look up the current fragment; 0 matches the initial ExportMode.All.
     */
    var selectedPosition: Int = 0;
    private var exportMode = ExportMode.All
    /**
     * Position-to-mode table; it must agree with Adapter.createFragment (0 is All, 1 is Part).
     */
    val exportModeMap = mutableMapOf<Int, ExportMode>(0 to ExportMode.All, 1 to ExportMode.Part)
    /**
     * True between onResume and onPause; read by isPageResume.
     */
    private var isResume = false
    /**
     * Set on any save tap while the current fragment is complete, even when its output path is
     * empty.
     */
    private var hasSaved = false
    /**
     * Set by the first onComplete from either mode; with hasSaved it decides whether leaving needs
     * confirmation.
     */
    private var exportModeHasCompleted = false
    /**
     * Paths already written to the album, so the same file is not saved twice.
     */
    private val savedOutputPath = mutableListOf<String>()

    companion object {
        private const val EXPLAIN_DATA = "explainData"

        fun launchActivity(context: Context, explainData: ExplainData) {
            context.startActivity<ExportActivity>(EXPLAIN_DATA to explainData)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_export)
        CommonUtil.keepScreenOn(this)
        bizTypeAndObjectTypeReport(BizTypeAndObjectType(businessType = "pageView"), "composePage")

        val explainData = intent.getParcelableExtra<ExplainData>(EXPLAIN_DATA)
        val mediaSections = mutableListOf<MediaSection>()
        // Camera sections are split into one video section per recorded clip
        explainData.mediaSections.forEach {
            if (it.mediaType == MediaSection.MediaType.Camera) {
                // Each recorded clip becomes its own Video section that carries a copy of its
                // record section, so a Camera section with 3 clips is replaced by 3 sections in
                // order. Other section types pass through unchanged.
                it.recordSections.forEach { recordSection ->
                    val copySection = MediaSection(recordSection.cameraCaptureVideo.videoPath, MediaSection.MediaType.Video)
                    copySection.recordSections.add(recordSection.cameraRecordSectionCopy())
                    mediaSections.add(copySection)
                }
            } else {
                mediaSections.add(it)
            }
        }
        // Replaced before the adapter is built, so both export fragments receive the flattened
        // list.
        explainData.mediaSections = mediaSections
        // Posted so the pager's measured height is known. Its width follows the screen's aspect
        // ratio: a height of 1200 on a 1080x1920 screen gives 1200 × 0.5625 = 675.
        export_mode_viewpager.post {
            val viewHeight = export_mode_viewpager.height
            val screenWidth = CommonUtil.getScreenWidth(this).toFloat()
            val screenHeight = CommonUtil.getScreenHeight(this).toFloat()
            val ratio = screenWidth.div(screenHeight)
            val viewWidth = viewHeight.times(ratio)

            export_mode_viewpager.layoutParams.width = viewWidth.toInt()
            export_mode_viewpager.requestLayout()
            export_mode_viewpager.adapter = Adapter(explainData, supportFragmentManager)
            export_mode_viewpager.addOnPageChangeListener(object : OnPageChangeListenerAdapter() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // Stops any playing preview when switching pages.
                    GSYVideoManager.releaseAllVideos()
                    selectedPosition = position
                    // The mode changes only here; the icons below just move the pager and rely on
                    // this callback.
                    exportModeMap[position]?.let { mode -> setExportMode(mode) }
                }
            })
        }

        export_all.setOnClickListener {
            export_mode_viewpager.setCurrentItem(0, true)
        }
        export_part.setOnClickListener {
            export_mode_viewpager.setCurrentItem(1, true)
        }

        export_back_image?.apply {
            setOnClickListener {
                onBackPressed()
            }
        }

        complete_button.setOnClickListener {
            // Releases the selection spec, opens MainActivity in a new task and clears the
            // temporary export files.
            val toMain = {
                MediaSelectionSpec.release()
                startActivity(Intent(this, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK })
                FileUtils.clearExportTempFiles(this)
            }
            // Asks only when some export has completed and no save has been tapped since.
            if (exportModeHasCompleted && !hasSaved) {
                ConfirmWindow.show(this, "确定离开", "取消", "你还未保存视频哦\n是否确定离开", object : ConfirmWindow.ConfirmListener {
                    override fun onConfirm() {
                        toMain()
                    }
                })
            } else {
                toMain()
            }
        }
        save_button.setOnClickListener {
            val fragment = getCurrentModeFragment()
            // Taps do nothing unless the current page has completed; the 0.3 alpha only signals
            // this, and the button stays clickable.
            if (fragment?.exportStatus == ExportStatus.Complete) {
                val outputPath = getCurrentModeFragment()?.completeOutputPath
                hasSaved = true
                if (outputPath.isNullOrEmpty()) {
                    ToastUtil.showToast("保存到相册失败，请重试")
                } else {
                    // A second tap for the same path only shows the already-saved toast.
                    if (savedOutputPath.find { outputPath == it } == null) {
                        saveVideoToAlbum(outputPath, this)
                        savedOutputPath.add(outputPath)
                        ToastUtil.showToast("已保存到相册")
                    } else {
                        ToastUtil.showToast("已经保存过视频了哦")
                    }
                }
                // Reported on every save tap of a completed page, including empty paths and
                // duplicates, with saveMode taken from the current exportMode.
                bizTypeAndObjectTypeReport(
                    BizTypeAndObjectType("saveToAblum", "buttonClick"),
                    "composePage",
                    mapOf(
                        "saveMode" to if (exportMode == ExportMode.All) "saveAll" else "saveRecord"
                    )
                )
            }
        }
        debug_text.visibility = View.GONE
    }

    /**
     * Null when no fragment is registered at the selected position or it is not an
     * ExportModeFragment.
     */
    private fun getCurrentModeFragment(): ExportModeFragment? = (export_mode_viewpager.adapter as Adapter).getRegisteredFragment(selectedPosition) as? ExportModeFragment

    fun setExportMode(exportMode: ExportMode) {
        this.exportMode = exportMode
        // Full alpha only when the newly selected page's fragment has already completed.
        val show = getCurrentModeFragment()?.exportStatus == ExportStatus.Complete
        save_button.alpha = if (show) 1.0f else 0.3F
        if (exportMode == ExportMode.All) {
            export_all.setImageResource(R.mipmap.export_all_selected)
            export_part.setImageResource(R.mipmap.export_part)
        } else {
            export_all.setImageResource(R.mipmap.export_all)
            export_part.setImageResource(R.mipmap.export_part_selected)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onStop() {
        super.onStop()
        // Only a finishing activity clears the files and cancels each registered fragment; merely
        // going to the background leaves exports running.
        if (isFinishing) {
            FileUtils.clearExportTempFiles(this)
            val adapter = export_mode_viewpager.adapter as Adapter
            adapter.registeredFragments.apply {
                for (index in 0 until size()) {
                    val fragment = valueAt(index)
                    (fragment as? ExportModeFragment)?.cancel()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        GSYVideoManager.releaseAllVideos()
    }

    /**
     * Lets a fragment check that it is the selected page and that the activity is in the
     * foreground.
     */
    override fun isPageResume(exportMode: ExportMode): Boolean {
        return isResume && this.exportMode == exportMode
    }

    override fun onComplete(exportMode: ExportMode, costTime: Long) {
        exportModeHasCompleted = true
        // Any mode completing shows Complete, but the save button brightens only for the mode now
        // on screen.
        complete_button.visibility = View.VISIBLE
        if (exportMode == this.exportMode) {
            save_button.alpha = 1.0f
        }
        // Integer division turns costTime into whole seconds, so 2500 shows as 2; the text stays
        // hidden because debug_text is GONE.
        debug_text.append("${exportMode.desc}合成耗时：${costTime / 1000}秒\n")
    }

    override fun onPause() {
        super.onPause()
        // Pauses the shared player and clears isResume, so isPageResume returns false for both
        // modes.
        GSYVideoManager.onPause()
        isResume = false
    }

    override fun onResume() {
        super.onResume()
        isResume = true
    }

    inner class Adapter(private val explainData: ExplainData, fm: FragmentManager) : BetterFragmentStatePagerAdapter(fm) {
        override fun pageCount(): Int {
            return 2
        }

        override fun createFragment(position: Int): Fragment {
            // Position 0 gives the All fragment and any other position gives Part.
            return if (position == 0) ExportModeFragment.getInstance(
                explainData,
                ExportMode.All
            )
            else ExportModeFragment.getInstance(explainData, ExportMode.Part)
        }

    }

}
