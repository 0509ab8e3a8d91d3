/*
 * Runs one Android Camera2 camera for the whole process and passes each frame to a listener as
 * I420 bytes. openCamera queues its work on an init thread and checks or requests the camera
 * permission. openCameraInternal then picks an fps range, output size and rotation and opens the
 * device. onOpened builds a preview request and starts a session, and the session's onConfigured
 * starts the repeating request. Frames arrive in onImageAvailable on the capture thread, are
 * flipped for the front lens, encoded while recording and sampled into a thumbnail cache on a
 * third thread.
 */
package com.cytelix.core.camera

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Range

import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity

import com.cytelix.core.bean.CameraCaptureImage
import com.cytelix.core.bean.CaptureThumbnailImage
import com.cytelix.core.camera.recorder.CameraVideoRecorder
import com.cytelix.core.dispatcher.ThumbnailCacheDispatcher
import com.cytelix.core.jni.YuvJni
import com.cytelix.core.util.Rotation
import com.cytelix.module_base.util.ToastUtil
import com.tbruyelle.rxpermissions2.RxPermissions

/**
 * Acts as its own CameraDevice.StateCallback and ImageReader listener, so device events and frames
 * both arrive here on cameraHandler.
 */
class CameraInstance(private var context: Context) :
    CameraDevice.StateCallback(),
    ImageReader.OnImageAvailableListener {

    companion object {
        /**
         * A static reference, so the Context it holds (often an Activity) lives as long as the
         * process.
         */
        private var cameraInstance: CameraInstance? = null

        /**
         * The first call's context is kept until that Activity is destroyed; the next call then
         * puts its own context in its place. Every call returns the same instance.
         */
        fun get(context: Context): CameraInstance {
            if (cameraInstance == null) {
                cameraInstance = CameraInstance(context)
            }
            if ((cameraInstance!!.context as? Activity)?.isDestroyed == true) cameraInstance!!.context = context
            return cameraInstance!!
        }
    }

    private val TAG = "camera"

    /**
     * Three threads split the work: camera callbacks and frames, thumbnail encoding, and
     * serialized open and close requests.
     */
    private val cameraHandlerThread = HandlerThread("camera-capture")
    private val thumbHandlerThread = HandlerThread("camera-capture-thumbnail")

    private val cameraHandler: Handler
    private val thumbHandler: Handler

    private val cameraInitHandlerThread = HandlerThread("camera-init")
    private val cameraInitHandler: Handler

    private val targetFps = 30

    private var cameraDevice: CameraDevice? = null

    private var imageReader: ImageReader? = null
    private var cameraVideoRecorder: CameraVideoRecorder? = null
    private var cameraListener: CameraListener? = null

    private var fps = targetFps
    private var frameDeltaTimeUs = 0.0 //每两帧之间间隔时间（微秒）
    private var rotation = Rotation.ROTATION_90
    private var facing = CameraCharacteristics.LENS_FACING_BACK//相机正反面状态

    private var isRecording = false
    private var captureVideoPath = ""
    private var recordFrameIndex = 0//记录当前帧序号

    private var allFpsRanges: Array<Range<Int>>? = null
    private var fpsRange: Range<Int>? = null
    private var captureRequestBuilder: CaptureRequest.Builder? = null
    private var cameraPermissionAsked = false//本进程是否已询问过相机权限

    /**
     * Each thread is started before its Handler is built, because the Handler needs the thread's
     * looper.
     */
    init {
        //handler
        cameraHandlerThread.start()
        cameraHandler = Handler(cameraHandlerThread.looper)
        thumbHandlerThread.start()
        thumbHandler = Handler(thumbHandlerThread.looper)
        cameraInitHandlerThread.start()
        cameraInitHandler = Handler(cameraInitHandlerThread.looper)
    }

    fun getContext() = context


    /**
     * Runs on the caller's thread rather than cameraInitHandler, and skips openCamera's permission
     * prompt; openCameraInternal stores the new facing so the next call flips it back.
     */
    fun switchCamera() {
        isOpened = false
        if (facing == CameraCharacteristics.LENS_FACING_BACK) {
            openCameraInternal(CameraCharacteristics.LENS_FACING_FRONT)
        } else {
            openCameraInternal(CameraCharacteristics.LENS_FACING_BACK)
        }
    }

    //开始录制
    @Synchronized
    fun startRecord(captureVideoPath: String) {
        // Creates no recorder here; onImageAvailable builds one on the first frame after this,
        // using captureVideoPath and that frame's size.
        this.isRecording = true
        this.recordFrameIndex = 0
        this.captureVideoPath = captureVideoPath
    }

    //停止录制
    @Synchronized
    fun stopRecord(cameraVideoRecorderListener: CameraVideoRecorder.CameraVideoRecorderListener): String {
        // Reads the output path before the recorder is stopped and dropped, so the next
        // startRecord gets a fresh recorder. Returns "" if no frame arrived since startRecord.
        this.isRecording = false
        val outputFilePath = this.cameraVideoRecorder?.getOutputFile()?.absolutePath ?: ""
        this.cameraVideoRecorder?.stopRecord(cameraVideoRecorderListener)
        this.cameraVideoRecorder = null
        return outputFilePath
    }

    //打开相机
    fun openCamera(cameraListener: CameraListener?) {
        // Clearing the queue also cancels a detach still inside its 500 ms delay, so a quick
        // reopen is not closed behind its back.
        cameraInitHandler.removeCallbacksAndMessages(null)
        cameraInitHandler.post {
            // The listener is replaced even when the camera is already open, so a new caller
            // starts receiving frames at once.
            this.cameraListener = cameraListener
            if (isOpened) {
                return@post
            }
            //打开相机
            (context as? FragmentActivity)?.let {
                // Three cases: granted opens at once; not yet asked in this process, or a
                // rationale is due, requests the permission and opens only on grant; otherwise a
                // toast is shown.
                if (ActivityCompat.checkSelfPermission(it, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {//已授权
                    openCameraInternal(this.facing)
                } else if (!cameraPermissionAsked || ActivityCompat.shouldShowRequestPermissionRationale(it, Manifest.permission.CAMERA)) {//未询问过或需要重新授权
                    cameraPermissionAsked = true
                    RxPermissions(it).request(Manifest.permission.CAMERA).subscribe({ result ->
                        if (result) {
                            openCameraInternal(facing)
                        }
                    })
                    return@post
                } else {
                    ToastUtil.showToast("需要打开相机拍摄权限")
                }
            } ?: kotlin.run {
                ToastUtil.showToast("开启摄像头失败：context illegal")
            }
        }
    }

    //移除相机
    fun detachCamera() {
        cameraInitHandler.removeCallbacksAndMessages(null)
        // The delay gives an openCamera call 500 ms to cancel the close.
        cameraInitHandler.postDelayed({
            this.closeCameraInternal()
            this.cameraListener = null
        }, 500)
    }

    //相机是否已打开
    private var isOpened = false

    fun isOpened() = isOpened

    //打开相机内部方法
    private fun openCameraInternal(facing: Int = CameraCharacteristics.LENS_FACING_BACK) {
        // Facing is stored and the old device and reader are closed before the new ones are made.
        this.facing = facing
        closeCameraInternal()
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val cameraId = CameraUtil.getFirstCameraIdFacing(cameraManager, facing)
        Log.e(TAG, "openCamera , cameraId = $cameraId")
        cameraId?.let {
            //检查权限
            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Returns without a toast; switchCamera reaches this point without openCamera's
                // permission request.
                return
            }

            //相机配置信息
            val cameraCharacteristics = cameraManager.getCameraCharacteristics(it)
            //可用帧率信息
            this.allFpsRanges = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
            // Prefers an exact [30,30] range. Only when none is found and no range was chosen by
            // an earlier open does it fall back to the last listed range, or to [30,30] if the
            // list is missing.
            this.allFpsRanges?.forEach { range ->
                if (range.lower == targetFps && range.upper == targetFps) {
                    this.fpsRange = range
                }
                Log.e(TAG, "available fps : $range")
            }
            if (fpsRange == null) {
                fpsRange = allFpsRanges?.last() ?: Range(targetFps, targetFps)
            }
            // fps is the range's lower bound: a fallback of [15,30] gives fps 15 and a frame
            // interval of 1000000 / 15 ≈ 66666.7 µs, while 30 gives ≈ 33333.3 µs.
            this.fps = fpsRange?.lower ?: targetFps
            this.frameDeltaTimeUs = 1000000.0 / this.fps
            Log.e(TAG, "choose openCamera fpsRange = $fpsRange , fps = $fps , frameDeltaTimeUs = ${frameDeltaTimeUs}")

            //分辨率信息
            val streamConfigurationMap =
                cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            val availableSizes = streamConfigurationMap?.getOutputSizes(ImageReader::class.java)
            availableSizes?.forEach { size ->
                Log.e(TAG, "openCamera available capture size = $size")
            }

            //相机旋转角度
            val orientation =
                cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)?.let { ori ->
                    this.rotation = Rotation.fromInt(ori)
                    ori
                }
            Log.e(TAG, "openCamera sensorOrientation = $orientation")

            //图片分辨率
            val outputWidth = if (this.rotation == Rotation.ROTATION_90 || this.rotation == Rotation.ROTATION_270) 1280 else 720
            val outputHeight = if (this.rotation == Rotation.ROTATION_90 || this.rotation == Rotation.ROTATION_270) 720 else 1280
            val outputSize = CameraHelper.getOptimalSize(availableSizes, outputWidth, outputHeight)
            Log.e(TAG, "openCamera rotation = ${this.rotation.asInt()} , outputWidth = $outputWidth , outputHeight = $outputHeight , outputSize = $outputSize")

            //输出图片
            imageReader = ImageReader.newInstance(
                outputSize.width, outputSize.height, ImageFormat.YUV_420_888,
                2
            )
            // Listener runs on cameraHandler, the same thread as the device and session callbacks.
            imageReader?.setOnImageAvailableListener(
                this@CameraInstance,
                cameraHandler
            )

            //打开相机
            cameraManager.openCamera(
                cameraId, this@CameraInstance,
                cameraHandler
            )
        } ?: kotlin.run {
            ToastUtil.showToast("open cameraId = $cameraId fail")
        }
    }

    //相机打开成功回调
    override fun onOpened(camera: CameraDevice) {
        // On failure it shows a toast and reopens the same facing; isOpened turns true only when
        // the request and session set up without throwing.
        val result = runCatching {
            val builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            builder.apply {
                set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange)
                addTarget(imageReader!!.surface)
            }
            camera.createCaptureSession(listOf(imageReader!!.surface), stateCallback, cameraHandler)
            builder
        }.onFailure {
            ToastUtil.showToast(it.message.toString())
            openCameraInternal(this@CameraInstance.facing)
            Log.e("ExplainEditActivity", "open fail : ${it.message} , retry open it...")
        }.onSuccess {
            isOpened = true
        }
        // onConfigured is posted to the same cameraHandler this method runs on, so the builder is
        // stored before onConfigured reads it.
        this.captureRequestBuilder = result.getOrNull()
        // Kept even after a failure so the next closeCameraInternal releases this device.
        this.cameraDevice = camera
    }

    //相机断开连接
    override fun onDisconnected(camera: CameraDevice) {
        Log.e(TAG, "onDisconnected")
        // The cameraDevice field and listener are kept; only the open flag is cleared.
        camera.close()
        isOpened = false
    }

    //相机连接出错
    override fun onError(camera: CameraDevice, error: Int) {
        // The text is used only for the log line.
        val msg = when (error) {
            CameraDevice.StateCallback.ERROR_CAMERA_DEVICE -> "Fatal (device)"
            CameraDevice.StateCallback.ERROR_CAMERA_DISABLED -> "Device policy"
            CameraDevice.StateCallback.ERROR_CAMERA_IN_USE -> "Camera in use"
            CameraDevice.StateCallback.ERROR_CAMERA_SERVICE -> "Fatal (service)"
            CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE -> "Maximum cameras in use"
            else -> "Unknown"
        }
        Log.e(TAG, "onError error = $error , msg = $msg")
        camera.close()
        isOpened = false
    }

    private val stateCallback = object : CameraCaptureSession.StateCallback() {
        override fun onConfigured(session: CameraCaptureSession) {
            captureRequestBuilder?.let {
                //设置为连续对焦
                it.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                // Frames flow to the reader surface from here on; no capture callback is attached.
                session.setRepeatingRequest(it.build(), null, cameraHandler)
            }
        }

        override fun onConfigureFailed(session: CameraCaptureSession) {
        }

    }

    //拍摄的视频帧
    @Synchronized
    override fun onImageAvailable(reader: ImageReader) {
        val now = System.currentTimeMillis()
        // Returns with nothing done when no new image is ready.
        val latestImage = reader.acquireLatestImage() ?: return
        val width = latestImage.width
        val height = latestImage.height
        // Front-lens frames are flipped by the JNI call into a new buffer; after close (isOpened
        // false), frames in flight pass through unflipped.
        val i420Bytes = CameraHelper.getDataFromImage(latestImage, YuvJni.COLOR_FORMAT_I420).let {
            if (this@CameraInstance.facing != CameraCharacteristics.LENS_FACING_FRONT || !isOpened) {
                it
            }
            else {
                val mirror = ByteArray(it.size)
                YuvJni.yuvMirrorI420UpDown(it, width, height, mirror)
                mirror
            }
        }
        // recordFrameIndex rises only while recording, so the listener below sees the next index.
        // The first recorded frame is encoded and sampled as 0 but reported as 1.
        if (isRecording) {
            if (this.cameraVideoRecorder == null) {
                this.cameraVideoRecorder = CameraVideoRecorder(
                    context, fps, frameDeltaTimeUs, width, height, rotation, captureVideoPath
                )
            }
            cameraVideoRecorder?.encodeFrame(i420Bytes)

            //保存图片缩略图
            saveCaptureThumbnailIfNecessary(i420Bytes, width, height, recordFrameIndex)

            recordFrameIndex++
        }
        if (isOpened && this.cameraListener != null) {
            this.cameraListener?.onCaptureImageAvailable(
                CameraCaptureImage(
                    i420Bytes, width, height, recordFrameIndex, rotation, frameDeltaTimeUs
                )
            )
        }
        // Returns the buffer to the reader; with only two buffers the stream stalls if images are
        // not closed.
        latestImage.close()
    }

    private fun saveCaptureThumbnailIfNecessary(i420bytes: ByteArray, width: Int, height: Int, frameIndex: Int) {
        // Timestamp from index, not the clock: frame 30 at 33333.33 µs gives 999999 after
        // truncation.
        val pts = (frameIndex * frameDeltaTimeUs).toLong()
        if (this.cameraListener?.acceptThumbnail(pts) == true) {
            val thumbnailDispatcher = ThumbnailCacheDispatcher.get()
            // Key comes from the recorder's output path, or "" if there is no recorder.
            val cacheKey = thumbnailDispatcher.getKey(this.cameraVideoRecorder?.getOutputFile()?.absolutePath ?: "", frameIndex)
            // The NV21 conversion and caching run on the thumbnail thread;
            // onCaptureThumbnailCacheReady fires from that thread once the cache call returns.
            thumbHandler.post {
                val t1 = System.currentTimeMillis()
                val nv21Bytes = BitmapUtil.I420Tonv21(i420bytes, width, height)
                val yuvImage = YuvImage(nv21Bytes, ImageFormat.NV21, width, height, null)
                thumbnailDispatcher.cache(cacheKey, yuvImage, Rect(0, 0, width, height))
                val cost = System.currentTimeMillis() - t1
                Log.e(TAG, "saveCaptureThumbnailIfNecessary , pts = $pts , cost = $cost")
                cameraListener?.onCaptureThumbnailCacheReady(cacheKey)
            }
            // Sent at once from the capture thread, usually before the cache entry for cacheKey is
            // ready.
            this.cameraListener?.onCaptureThumbnailAvailable(CaptureThumbnailImage(cacheKey, pts, this.rotation.asInt()))
        }
    }

    //关闭相机
    private fun closeCameraInternal() {
        Log.e(TAG, "close camera internal")
        // Cleared first so frames still arriving skip the listener and the flip.
        isOpened = false
        cameraDevice?.close()
        imageReader?.close()
    }

    /**
     * Called from the capture thread, except onCaptureThumbnailCacheReady, which comes from the
     * thumbnail thread; acceptThumbnail is asked once per frame, only while recording.
     */
    interface CameraListener {
        fun onCaptureImageAvailable(cameraCaptureImage: CameraCaptureImage)
        fun onCaptureThumbnailAvailable(captureThumbnailImage: CaptureThumbnailImage) //回调获取视频帧缩略图
        fun onCaptureThumbnailCacheReady(cacheKey: String) //回调视频帧缩略图缓存完毕
        fun acceptThumbnail(pts: Long): Boolean //是否需要提取缩略图
    }

}
