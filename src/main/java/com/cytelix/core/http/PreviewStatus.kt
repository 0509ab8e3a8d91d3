/*
 * Named states for a preview: normal, loading and playing.
 */
package com.cytelix.core.http

enum class PreviewStatus {
    Normal, Loading, Playing
}
