/*
 * Exercises ImageLoader end to end with a MapFetcher over three files rebuilt for each test: a
 * 400×200 PNG, a 40×30 PNG and a text file that is no image. Together the tests check box
 * bucketing, fall-through between sources and the choice of error, and reuse of resident variants.
 * They also cover retention, merging of concurrent loads, the disk cache across loader instances,
 * loadFile, and remembered not-found sources.
 */
package io.eltavan.imageloader

import androidx.compose.ui.unit.IntSize
import io.eltavan.imageloader.ImageLoadException.Reason
import java.nio.file.Path as NioPath
import kmpcommon.uri.Uri
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ImageLoaderTest {
    @TempDir
    lateinit var tempDir: NioPath
    private lateinit var dir: Path
    private lateinit var files: Map<String, Path>

    @BeforeEach
    fun images() {
        dir = tempDir.toOkioPath()
        val text = dir / "text.png"
        FileSystem.SYSTEM.write(text) { writeUtf8("no image") }
        files = mapOf(
            "file:/big" to writePng(dir / "big.png", 400, 200),
            "file:/small" to writePng(dir / "small.png", 40, 30),
            "file:/text" to text,
        )
    }

    /**
     * assertThrows sits outside runBlocking, so the exception must escape the coroutine to be
     * caught.
     */
    private fun failure(loader: ImageLoader, request: ImageRequest) =
        assertThrows<ImageLoadException> { runBlocking { loader.load(request) } }

    private fun size(loader: ImageLoader, request: ImageRequest) =
        runBlocking { loader.load(request).let { IntSize(it.width, it.height) } }

    @Test
    fun `load downscales to the request's bucket under Fit and Cover`() {
        val loader = ImageLoader(listOf(MapFetcher(files)))
        // The default 100×100 box is expected to become 128×128, and Fit then gives 400×200 × 0.32
        // = 128×64. Cover takes the larger ratio, 0.64, which gives 256×128.
        assertEquals(IntSize(128, 64), size(loader, request("a", "file:/big")))
        assertEquals(IntSize(256, 128), size(loader, request("a", "file:/big", scale = ImageScale.Cover)))
    }

    @Test
    fun `failing sources fall through in order, and when all fail the worst is thrown`() {
        val fetcher = MapFetcher(files)
        val loader = ImageLoader(listOf(fetcher))
        // `file:/gone` is absent from the map, so it throws NotFound, and the text file throws
        // Undecodable. The 40×30 PNG then loads unscaled. The recorded calls confirm each source
        // was tried in list order.
        assertEquals(IntSize(40, 30), size(loader, request("a", "file:/gone", "file:/text", "file:/small")))
        assertEquals(listOf("file:/gone", "file:/text", "file:/small"), fetcher.calls)

        // When both sources fail, Undecodable is expected to be thrown with the earlier NotFound
        // attached as a suppressed exception.
        val error = failure(loader, request("b", "file:/gone2", "file:/text"))
        assertEquals(Reason.Undecodable, error.reason)
        assertEquals(listOf(Reason.NotFound), error.suppressed.map { (it as ImageLoadException).reason })
    }

    @Test
    fun `no sources, or none a fetcher takes, is unsupported`() {
        val loader = ImageLoader(listOf(MapFetcher(files)))
        // The first request has no sources at all. The second uses an `ftp:` URI, which MapFetcher
        // declines with null.
        assertEquals(Reason.Unsupported, failure(loader, request("a")).reason)
        assertEquals(Reason.Unsupported, failure(loader, request("b", "ftp://host/big")).reason)
    }

    @Test
    fun `loadOrNull gives null on failure`() = runBlocking {
        assertNull(ImageLoader(listOf(MapFetcher(files))).loadOrNull(request("a", "file:/text")))
    }

    @Test
    fun `loaded variants are peeked and cover smaller requests with no fetch`() = runBlocking {
        val fetcher = MapFetcher(files)
        val loader = ImageLoader(listOf(fetcher))
        // A 200×50 Fit request decodes the 400×200 file to 128×64. The later 100×50 request must
        // then be answered by that same instance with no second fetch.
        val big = loader.load(request("a", "file:/big", width = 200, height = 50))
        assertSame(big, loader.peek(request("a", "file:/big", width = 200, height = 50)))
        assertSame(big, loader.load(request("a", "file:/big", width = 100, height = 50)))
        assertEquals(1, fetcher.calls.size)
    }

    @Test
    fun `a None retention result is not kept`() = runBlocking {
        // Retention.None results are expected to skip the memory cache, so peek misses and the
        // repeat load fetches again.
        val fetcher = MapFetcher(files, Retention.None)
        val loader = ImageLoader(listOf(fetcher))
        loader.load(request("a", "file:/big"))
        assertNull(loader.peek(request("a", "file:/big")))
        loader.load(request("a", "file:/big"))
        assertEquals(2, fetcher.calls.size)
    }

    @Test
    fun `a failure falls back to a resident variant of the same key`() = runBlocking {
        val loader = ImageLoader(listOf(MapFetcher(files)))
        val resident = loader.load(request("a", "file:/big"))
        // The second request's only source is missing and its box is larger. The test still
        // expects the earlier 128×64 variant of key "a" back.
        assertSame(resident, loader.load(request("a", "file:/gone", width = 500, height = 500)))
    }

    @Test
    fun `concurrent loads of one key make one fetch`() = runBlocking {
        // The fetcher parks on `release`, so all three async loads are in flight together. Only
        // one decode may happen, and every load must share its bitmap.
        val started = CompletableDeferred<Unit>()
        val release = CompletableDeferred<Unit>()
        val decoder = MapFetcher(files)
        val fetcher = object : ImageFetcher {
            override suspend fun fetch(uri: Uri, size: IntSize, scale: ImageScale): DecodedImage? {
                started.complete(Unit)
                release.await()
                return decoder.fetch(uri, size, scale)
            }
        }
        val loader = ImageLoader(listOf(fetcher))
        val loads = List(3) { async { loader.load(request("a", "file:/big")) } }
        started.await()
        release.complete(Unit)
        val bitmaps = loads.awaitAll()
        assertEquals(1, decoder.calls.size)
        assertTrue(bitmaps.all { it === bitmaps[0] })
    }

    @Test
    fun `downscaled results are written to disk and read by a new loader, full-size ones are not`() = runBlocking {
        val cacheDir = dir / "cache"
        // big.png is downscaled to 128×64 and gets written. small.png stays at its full 40×30 and
        // must not be, which leaves exactly one file.
        ImageLoader(listOf(MapFetcher(files)), DiskScaledImageCache(FileSystem.SYSTEM, cacheDir)).run {
            load(request("a", "file:/big"))
            load(request("b", "file:/small"))
        }
        val written = FileSystem.SYSTEM.list(cacheDir)
        assertEquals(1, written.size)
        // In a WebP file, bytes 8–11 of the RIFF header hold the "WEBP" form type.
        assertEquals("WEBP", FileSystem.SYSTEM.read(written[0]) { readByteArray(12) }.decodeToString(8, 12))

        val fetcher = MapFetcher(files)
        val loader = ImageLoader(listOf(fetcher), DiskScaledImageCache(FileSystem.SYSTEM, cacheDir))
        // A fresh loader over the same directory must read the stored variant without calling the
        // fetcher.
        val bitmap = loader.load(request("a", "file:/big"))
        assertEquals(IntSize(128, 64), IntSize(bitmap.width, bitmap.height))
        assertEquals(emptyList<String>(), fetcher.calls)
    }

    @Test
    fun `loadFile gives the variant's file, a transient one when not persistent, null with no cache`() = runBlocking {
        val cache = DiskScaledImageCache(FileSystem.SYSTEM, dir / "cache")
        val file = ImageLoader(listOf(MapFetcher(files)), cache).loadFile(request("a", "file:/big"))!!
        // An Int.MAX_VALUE box gives a ratio of 1 or more, so the decode reports the stored file's
        // own size.
        val decoded = decodeScaledFile(FileSystem.SYSTEM, file, Int.MAX_VALUE, Int.MAX_VALUE, true)
        assertEquals(IntSize(128, 64), IntSize(decoded.bitmap.width, decoded.bitmap.height))

        // A memory-only variant, though resident, is not written to the cache.
        val memoryOnly = ImageLoader(listOf(MapFetcher(files, Retention.Memory)), cache)
        // loadFile is expected to write the resident variant to a file under a directory named
        // "cache-transient".
        val transient = memoryOnly.run { load(request("b", "file:/big")); loadFile(request("b", "file:/big"))!! }
        assertEquals("cache-transient", transient.parent!!.name)
        assertTrue(FileSystem.SYSTEM.exists(transient))

        // A loader built without a disk cache yields no file.
        assertNull(ImageLoader(listOf(MapFetcher(files))).loadFile(request("a", "file:/big")))
    }

    @Test
    fun `not-found sources are not fetched again, and known-missing network sources not at all`() {
        val fetcher = MapFetcher(files)
        val index = MemoryVariantIndex()
        val loader = ImageLoader(listOf(fetcher), variantIndex = index)
        // Two fetches are expected in all: the second `file:/gone` load fails with NotFound
        // without fetching, and the https source is fetched once.
        repeat(2) { assertEquals(Reason.NotFound, failure(loader, request("a", "file:/gone")).reason) }
        assertEquals(Reason.NotFound, failure(loader, request("b", "https://host/gone")).reason)
        assertEquals(2, fetcher.calls.size)

        // A new loader has no not-found marks of its own, but shares the variant index.
        val next = MapFetcher(files)
        // This loader has no not-found marks of its own. The https source's missing entry in the
        // shared index alone must stop the fetch.
        assertEquals(Reason.NotFound, failure(ImageLoader(listOf(next), variantIndex = index), request("b", "https://host/gone")).reason)
        assertEquals(emptyList<String>(), next.calls)
    }
}
