package io.eltavan.imageloader

import androidx.compose.ui.graphics.ImageBitmap
import okio.Path

/** Caches loaded images at the size they are displayed at. */
interface ScaledImageCache {
    /** The cached bitmap under [key], or null when absent. */
    suspend fun get(key: String): ImageBitmap?

    /** Stores [bitmap] under [key]. */
    suspend fun put(key: String, bitmap: ImageBitmap)

    /** Path of the cache file under [key], or null when absent. Default null for stores without one. */
    suspend fun filePath(key: String): Path? = null

    /**
     * Writes [bitmap] to a transient file keyed by [key] and returns its path, or null when the
     * store has no on-disk root. Default null.
     */
    suspend fun transientFile(key: String, bitmap: ImageBitmap): Path? = null
}
