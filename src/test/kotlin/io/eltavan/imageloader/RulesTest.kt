/*
 * Unit tests for the loader's pure rules: box bucketing, memory keys, source ordering, coverage,
 * declared sizes and log levels. They also check that MemoryImageCache evicts by least recent use
 * within a byte budget.
 */
package io.eltavan.imageloader

import androidx.compose.ui.unit.IntSize
import io.eltavan.imageloader.ImageLoadException.Reason
import kmpcommon.log.Logger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RulesTest {
    @Test
    fun `bucketPx rounds up to 64 px steps within its clamp`() {
        // −5 and 1 both round up to the 64 px minimum, 64 stays 64, and 65 goes to 128.
        // Int.MAX_VALUE is clamped to 1 shl 20 rather than overflowing.
        assertEquals(listOf(64, 64, 64, 128, 1 shl 20), listOf(-5, 1, 64, 65, Int.MAX_VALUE).map(::bucketPx))
    }

    @Test
    fun `memoryKey holds the key, the bucket and the scale`() {
        // The 100×64 size buckets to 128×64. Only Fit adds the "~fit" suffix.
        assertEquals("k@128x64~fit", memoryKey(ImageRequest("k", emptyList(), IntSize(100, 64), ImageScale.Fit)))
        assertEquals("k@128x64", memoryKey(ImageRequest("k", emptyList(), IntSize(100, 64), ImageScale.Cover)))
    }

    @Test
    fun `orderSources puts covering, then unknown, then smaller sources`() {
        val big = ImageSource("big", 300, 300)
        val mid = ImageSource("mid", 200, 200)
        val fetchedBig = ImageSource("fetchedBig")
        val unknown1 = ImageSource("u1")
        val unknown2 = ImageSource("u2", 100, 0)
        val tiny = ImageSource("tiny", 40, 40)
        val small = ImageSource("small", 80, 80)
        val fetchedHalf = ImageSource("fetchedHalf", 30, 30)
        // The recorded sizes take the place of the declared ones: fetchedBig counts as 150×150 and
        // fetchedHalf as 50×50.
        val record = VariantRecord(
            fetched = mapOf("fetchedBig".imageCacheKey() to (150 to 150), "fetchedHalf".imageCacheKey() to (50 to 50)),
        )
        val sources = listOf(tiny, big, unknown1, fetchedHalf, mid, small, fetchedBig, unknown2)
        // With a 100×100 Cover box, the covering sources come first as fetchedBig (150), mid (200)
        // and big (300). The two unknown-size sources follow in input order, since u2's height of
        // 0 leaves it unknown. The smaller ones come last as fetchedHalf, small and tiny.
        assertEquals(
            listOf(fetchedBig, mid, big, unknown1, unknown2, fetchedHalf, small, tiny),
            orderSources(sources, IntSize(100, 100), ImageScale.Cover, record),
        )
    }

    @Test
    fun `covers needs both axes under Cover and either under Fit`() {
        // 200×50 reaches the 100 box on width, which is enough for Fit. Cover also needs height,
        // so it fails.
        assertTrue(covers(200 to 50, IntSize(100, 100), ImageScale.Fit))
        assertFalse(covers(200 to 50, IntSize(100, 100), ImageScale.Cover))
        assertTrue(covers(100 to 100, IntSize(100, 100), ImageScale.Cover))
        // A zero width never covers, even with the height well past the box.
        assertFalse(covers(0 to 500, IntSize(1, 1), ImageScale.Fit))
    }

    @Test
    fun `declaredSize cuts a Letterbox16x9 source to its frame and is null when unknown`() {
        // 160×160 cut to 16:9 gives 160 × 9 / 16 = 90. At 160×60 the frame is capped by the
        // height, min(60, 90) = 60.
        assertEquals(160 to 90, declaredSize(ImageSource("a", 160, 160, SourceCrop.Letterbox16x9)))
        assertEquals(160 to 60, declaredSize(ImageSource("a", 160, 60, SourceCrop.Letterbox16x9)))
        assertEquals(160 to 160, declaredSize(ImageSource("a", 160, 160)))
        assertNull(declaredSize(ImageSource("a", 160, 0)))
    }

    @Test
    fun `loadFailureLevel is DEBUG only for RecentlyFailed`() {
        // RecentlyFailed logs at DEBUG. Any other reason, or an exception that is not an
        // ImageLoadException, logs at WARN.
        assertEquals(Logger.Level.DEBUG, loadFailureLevel(ImageLoadException(Reason.RecentlyFailed, "")))
        assertEquals(Logger.Level.WARN, loadFailureLevel(ImageLoadException(Reason.NotFound, "")))
        assertEquals(Logger.Level.WARN, loadFailureLevel(IllegalStateException()))
    }

    @Test
    fun `the memory cache evicts the least recently used entries down to its budget`() {
        // The budget holds three 10×10 bitmaps at 4 bytes a pixel, 1200 bytes. Peeking "a" makes
        // it recent, so adding "d" evicts "b".
        val cache = MemoryImageCache(3 * 10 * 10 * 4L)
        listOf("a", "b", "c").forEach { cache.put(it, drawBitmap(10, 10)) }
        cache.peek("a")
        cache.put("d", drawBitmap(10, 10))
        assertEquals(listOf(true, false, true, true), listOf("a", "b", "c", "d").map { cache.peek(it) != null })
        // The 20×20 bitmap alone needs 1600 bytes, more than the budget. The test expects neither
        // it nor "a" to remain.
        cache.put("huge", drawBitmap(20, 20))
        assertEquals(listOf(null, null), listOf("a", "huge").map { cache.peek(it) })
    }
}
