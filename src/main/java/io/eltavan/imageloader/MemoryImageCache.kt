package io.eltavan.imageloader

import androidx.compose.ui.graphics.ImageBitmap

/**
 * In-memory LRU byte cache, [ImageBitmap]-costed (width × height × 4), evicting down to its
 * byte budget.
 *
 * [peekCovering]/[peekLargest] look up other cached size variants of the same key for fallback
 * display when the exact variant misses.
 */
internal class MemoryImageCache(initialMaxBytes: Long) {
    private val lock = Any()
    private val map = LinkedHashMap<String, ImageBitmap>()

    /** Keys whose entry was put as a stand-in (see [put]). */
    private val standIns = HashSet<String>()
    private var totalBytes: Long = 0L
    private var maxBytes: Long = initialMaxBytes

    /** @param includeStandIns false → stand-ins miss (staged through [put], see [standIns]). */
    fun peek(key: String, includeStandIns: Boolean = true): ImageBitmap? = synchronized(lock) {
        if (!includeStandIns && key in standIns) return@synchronized null
        // remove + re-put moves the key to the tail of the insertion-ordered map, marking it
        // most recently used.
        val bitmap = map.remove(key) ?: return@synchronized null
        map[key] = bitmap
        bitmap
    }

    /**
     * Smallest cached bitmap for [key] that covers [width]×[height] (≥ in both dims), among the
     * variants with the same [suffix] (`""` = Cover, `"~fit"` = Fit).
     */
    fun peekCovering(key: String, width: Int, height: Int, suffix: String): ImageBitmap? =
        synchronized(lock) {
            var best: ImageBitmap? = null
            var bestArea = Long.MAX_VALUE
            val prefix = "$key@"
            for ((k, v) in map) {
                if (!k.startsWith(prefix)) continue
                // width, height, suffix
                val m = SIZE_SUFFIX.matchEntire(k.substring(prefix.length)) ?: continue
                val w = m.groupValues[1].toInt()
                val h = m.groupValues[2].toInt()
                val s = m.groupValues[3]
                // Long, so large dims cannot overflow Int.
                val area = w.toLong() * h
                // Strict less-than keeps the first-iterated (least recently used) entry among
                // equal areas.
                if (s == suffix && w >= width && h >= height && area < bestArea) {
                    best = v
                    bestArea = area
                }
            }
            best
        }

    /** Largest cached bitmap for [key] in any size variant, regardless of its scale suffix. */
    fun peekLargest(key: String): ImageBitmap? = synchronized(lock) {
        var best: ImageBitmap? = null
        val prefix = "$key@"
        for ((k, v) in map) {
            if (!k.startsWith(prefix) || SIZE_SUFFIX.matchEntire(k.substring(prefix.length)) == null) continue
            // Ties keep the earlier, less recently used entry.
            if (best == null || byteSize(v) > byteSize(best)) best = v
        }
        best
    }

    /**
     * Stores [bitmap] under [key], replacing any previous entry. [standIn] marks the entry as a
     * stand-in, which [peek] can skip; a regular put clears the mark.
     */
    fun put(key: String, bitmap: ImageBitmap, standIn: Boolean = false) = synchronized(lock) {
        // The old size comes off first so totalBytes stays the sum of all entries; re-putting also
        // moves the key to the most-recent end.
        map.remove(key)?.let {
            totalBytes -= byteSize(it)
        }
        map[key] = bitmap
        if (standIn) {
            standIns.add(key)
        } else {
            standIns.remove(key)
        }
        totalBytes += byteSize(bitmap)
        // If the new bitmap alone exceeds the budget, everything is evicted, including this entry.
        evictTo(maxBytes)
    }

    /** Evicts the oldest entries until at most [target] bytes remain; called under [lock]. */
    private fun evictTo(target: Long) {
        val iterator = map.entries.iterator()
        while (totalBytes > target && iterator.hasNext()) {
            val eldest = iterator.next()
            iterator.remove()
            // Keeps standIns a subset of the map's keys.
            standIns.remove(eldest.key)
            totalBytes -= byteSize(eldest.value)
        }
    }

    /**
     * 4 bytes per pixel, e.g. 100×50 → 20000 bytes.
     */
    private fun byteSize(bitmap: ImageBitmap): Long =
        bitmap.width.toLong() * bitmap.height * 4

    private companion object {
        /** Stable in-memory keys end in `@{w}x{h}(~fit)?` (see [memoryKey]). */
        val SIZE_SUFFIX = Regex("(\\d+)x(\\d+)(~fit)?")
    }
}
