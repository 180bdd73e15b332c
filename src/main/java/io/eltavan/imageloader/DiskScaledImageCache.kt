package io.eltavan.imageloader

import androidx.compose.ui.graphics.ImageBitmap
import kmphttp.cache.DiskLruCache
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

/**
 * Disk-backed [ScaledImageCache] over a [DiskLruCache]. Reads/writes are dispatched to
 * [Dispatchers.IO] internally, so callers on any dispatcher are safe.
 *
 * Entries can be evicted by the LRU at any time; callers treat a `null` [get] as a miss. Each
 * image is stored as WebP-encoded bytes in a single entry value under its key. [get] decodes the
 * file straight to an [ImageBitmap].
 *
 * @param directory the cache root on [fileSystem]; transient files are written to a sibling
 *   `-transient` directory.
 */
class DiskScaledImageCache(
    private val fileSystem: FileSystem,
    directory: Path,
    maxBytes: Long = 64L * 1024 * 1024,
) : ScaledImageCache {

    private val cache = DiskLruCache(
        fileSystem = fileSystem,
        directory = directory,
        valueCount = 1,
        maxBytes = maxBytes,
    )

    private val transientDirectory: Path = "$directory-transient".toPath()
    private val transientReady = lazy {
        // Clears leftovers from earlier runs on first use.
        fileSystem.deleteRecursively(transientDirectory)
        fileSystem.createDirectories(transientDirectory)
    }

    override suspend fun get(key: String): ImageBitmap? = withContext(Dispatchers.IO) {
        // Passing Int.MAX_VALUE for both bounds decodes at full stored size.
        cache.get(key)?.use { snapshot ->
            decodeScaledFile(fileSystem, snapshot.getPath(0),
                Int.MAX_VALUE, Int.MAX_VALUE, true).bitmap
        }
    }

    override suspend fun filePath(key: String): Path? = withContext(Dispatchers.IO) {
        cache.get(key)?.use { snapshot -> snapshot.getPath(0) }
    }

    override suspend fun transientFile(key: String, bitmap: ImageBitmap): Path =
        withContext(Dispatchers.IO) {
            // This forces the one-time clearing of earlier leftovers before the first write.
            transientReady.value
            val target = transientDirectory / key
            // The random suffix gives each concurrent write of the same key its own temp file, so
            // two writers never interleave bytes in one file.
            val tmp = transientDirectory / "$key.${Random.nextLong().toULong()}.tmp"

            fileSystem.sink(tmp).use { sink ->
                encodeWebpToSink(bitmap, sink)
            }
            // The move replaces the target in one step, so a reader of the returned path sees
            // either the old file or the complete new one.
            fileSystem.atomicMove(tmp, target)
            target
        }

    override suspend fun put(key: String, bitmap: ImageBitmap): Unit =
        withContext(Dispatchers.IO) {
            // A null editor means the entry cannot be edited now, and this put is skipped without
            // error.
            val editor = cache.edit(key) ?: return@withContext
            runCatching {
                editor.newSink(0).use { sink ->
                    encodeWebpToSink(bitmap, sink)
                    sink.flush()
                }
                editor.commit()
            }.onFailure { error ->
                abortSuppressing(editor, error)
                throw error
            }
        }
}

/** Aborts [editor]; a failure to abort is added to [error] as suppressed. */
private fun abortSuppressing(editor: DiskLruCache.Editor, error: Throwable) {
    try {
        editor.abort()
    } catch (t: Throwable) {
        error.addSuppressed(t)
    }
}
