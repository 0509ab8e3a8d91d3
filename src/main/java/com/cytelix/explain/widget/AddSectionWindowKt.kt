/*
 * Type codes passed to onAddSection for camera and album choices.
 */
package com.cytelix.explain.widget

const val ADD_SECTION_TYPE_CAMERA = 1
const val ADD_SECTION_TYPE_ALBUM = 2
