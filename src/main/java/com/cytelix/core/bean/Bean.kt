/*
 * Shared Int codes. Two name record add and delete operations, and six, numbered from 0, name
 * kinds of camera-capture thumbnail operation.
 */
package com.cytelix.core.bean

/**
 * [bean] 全局参数
 * */
const val RECORD_OPERATION_TYPE_ADD = 1
const val RECORD_OPERATION_TYPE_DELETE = 2

const val CAMERA_CAPTURE_THUMBNAIL_OPERATION_CREATE = 0
const val CAMERA_CAPTURE_THUMBNAIL_OPERATION_ADD = 1
const val CAMERA_CAPTURE_THUMBNAIL_OPERATION_DURATION = 2
const val CAMERA_CAPTURE_THUMBNAIL_OPERATION_DELETE = 3
const val CAMERA_CAPTURE_THUMBNAIL_OPERATION_COMPLETE_UPDATE = 4
const val CAMERA_CAPTURE_THUMBNAIL_OPERATION_CACHE_READY = 5
