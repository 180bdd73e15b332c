/*
 * Tests the codec helpers and the permit gate. One test checks decodeScaledFile's fit, cover and
 * no-upscale arithmetic and its two failure reasons. Another checks that DecodedImage.cropped cuts
 * both the bitmap and the declared source size to the centred 16:9 frame. The last checks that
 * LifoGate hands permits to the newest waiter, skips a cancelled one, and never runs more blocks
 * than it has permits.
 */
package io.eltavan.imageloader

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.unit.IntSize
import io.eltavan.imageloader.ImageLoadException.Reason
import java.nio.file.Path as NioPath
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class CodecAndGateTest {
    @TempDir
    lateinit var tempDir: NioPath

    @Test
    fun `decodeScaledFile fits or covers the box, never upscales, and names its failures`() {
        val dir = tempDir.toOkioPath()
        // With a 400×200 file and a 100×100 box, Fit takes min(0.25, 0.5) = 0.25, giving 100×50.
        // Cover takes max = 0.5, giving 200×100. A 1000 box gives a ratio of 2 or more, so the
        // file comes back unscaled. The source size stays 400×200 in every case.
        val file = writePng(dir / "a.png", 400, 200)
        fun decode(width: Int, height: Int, fit: Boolean) = decodeScaledFile(FileSystem.SYSTEM, file, width, height, fit)
            .let { listOf(it.bitmap.width, it.bitmap.height, it.sourceWidth, it.sourceHeight) }
        assertEquals(listOf(100, 50, 400, 200), decode(100, 100, true))
        assertEquals(listOf(200, 100, 400, 200), decode(100, 100, false))
        assertEquals(listOf(400, 200, 400, 200), decode(1000, 1000, true))

        FileSystem.SYSTEM.write(dir / "text") { writeUtf8("no image") }
        // The missing file surfaces as FileNotFoundException, which becomes NotFound. The text
        // bytes fail Image.makeFromEncoded, which becomes Undecodable.
        val missing = assertThrows<ImageLoadException> { decodeScaledFile(FileSystem.SYSTEM, dir / "none", 9, 9, true) }
        val text = assertThrows<ImageLoadException> { decodeScaledFile(FileSystem.SYSTEM, dir / "text", 9, 9, true) }
        assertEquals(listOf(Reason.NotFound, Reason.Undecodable), listOf(missing.reason, text.reason))
    }

    @Test
    fun `cropped keeps the centred 16x9 frame and cuts the source height alike`() {
        // The bitmap is 320×320 with a 180 px green band across rows 70–249. letterboxHeight(320,
        // 320) = min(320, 180) = 180, and the offset is (320 − 180) / 2 = 70. The frame is
        // therefore exactly the band, so both corners read green. The source height becomes
        // min(640, 360) = 360.
        val image = DecodedImage(drawBitmap(320, 320, band = 180), 640, 640, Retention.Memory)
        assertSame(image, image.cropped(SourceCrop.None))
        val framed = image.cropped(SourceCrop.Letterbox16x9)
        assertEquals(listOf(320, 180, 640, 360), listOf(framed.bitmap.width, framed.bitmap.height, framed.sourceWidth, framed.sourceHeight))
        val pixels = framed.bitmap.toPixelMap()
        assertEquals(listOf(Color.Green, Color.Green), listOf(pixels[0, 0], pixels[319, 179]))
        assertEquals(Retention.Memory, framed.retention)
    }

    @Test
    fun `LifoGate serves the newest waiter first, within its permits, past a cancelled waiter`() = runBlocking {
        val gate = LifoGate(1)
        val held = CompletableDeferred<Unit>()
        val order = mutableListOf<Int>()
        // The single permit goes to the holder, which then suspends on `held`. The yield lets it
        // get that far before any waiter queues.
        val holder = launch { gate.withPermit { held.await() } }
        yield()
        // Yielding after each launch queues waiters 1 to 4 in that order.
        val waiters = (1..4).map { n -> launch { gate.withPermit { order += n } }.also { yield() } }
        // Cancelling waiter 4, the newest, removes it from the queue. Releases then pop from the
        // end, which yields 3, 2, 1.
        waiters[3].cancel()
        held.complete(Unit)
        (waiters + holder).forEach { it.join() }
        assertEquals(listOf(3, 2, 1), order)

        val wide = LifoGate(2)
        val running = AtomicInteger()
        val most = AtomicInteger()
        // Staggered arrivals on IO threads race with permit hand-offs. Thread.sleep keeps each
        // permit held, so `most` records the peak concurrency. The peak must reach 2 and never
        // exceed it.
        List(20) {
            launch(Dispatchers.IO) {
                delay(it.toLong()) // some arrive while permits are being handed on
                wide.withPermit {
                    most.accumulateAndGet(running.incrementAndGet(), ::maxOf)
                    Thread.sleep(5)
                    running.decrementAndGet()
                }
            }
        }.forEach { it.join() }
        assertEquals(2, most.get())
    }
}
