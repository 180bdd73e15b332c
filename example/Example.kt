/*
 * Command-line demo that loads each image argument into a WIDTH×HEIGHT box through an ImageLoader
 * backed by a disk cache in CACHE_DIR. FileFetcher serves only `file:` URIs and decodes them off
 * the calling thread. For each image the loop prints the loaded size, whether the result is in the
 * memory cache and the cache file's path, or the failure reason.
 */
package io.eltavan.imageloader.example

import androidx.compose.ui.unit.IntSize
import io.eltavan.imageloader.DecodedImage
import io.eltavan.imageloader.DiskScaledImageCache
import io.eltavan.imageloader.ImageFetcher
import io.eltavan.imageloader.ImageLoadException
import io.eltavan.imageloader.ImageLoader
import io.eltavan.imageloader.ImageRequest
import io.eltavan.imageloader.ImageScale
import io.eltavan.imageloader.decodeScaledFile
import java.io.File
import kmpcommon.log.Logger
import kmpcommon.uri.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path.Companion.toPath

/** Takes `file:` URIs and decodes them at the size and scale the loader asks for; declines any other. */
private object FileFetcher : ImageFetcher {
    override suspend fun fetch(uri: Uri, size: IntSize, scale: ImageScale): DecodedImage? {
        // Returning null declines the URI, as the fetcher contract allows, rather than failing the
        // load with an exception.
        if (uri.scheme != "file") return null
        val path = uri.path?.toPath() ?: return null
        // Reading the file and running the Skia decode both block, so the work leaves the
        // runBlocking thread.
        return withContext(Dispatchers.IO) {
            // Fit maps to fit = true, which fits the image inside the box; Cover maps to false,
            // which only has to cover the box.
            decodeScaledFile(FileSystem.SYSTEM, path, size.width, size.height, scale == ImageScale.Fit)
        }
    }
}

/** Usage: CACHE_DIR WIDTH HEIGHT IMAGE... — loads each image into the box, one line per image. */
fun main(args: Array<String>) = runBlocking {
    // The three fixed arguments plus at least one image are needed; a non-numeric WIDTH or HEIGHT
    // fails later in toInt.
    require(args.size >= 4) { "usage: CACHE_DIR WIDTH HEIGHT IMAGE..." }
    val cache = DiskScaledImageCache(FileSystem.SYSTEM, args[0].toPath())
    val loader = ImageLoader(listOf(FileFetcher), cache, Logger("example"))
    for (file in args.drop(3)) {
        // An absolute File gives a `file:` URI whose path FileFetcher can read back; of() keys the
        // request by that URI and uses Fit.
        val request = ImageRequest.of(File(file).absoluteFile.toURI().toString(), args[1].toInt(), args[2].toInt())
        val bitmap = loader.loadOrNull(request)
        val loaded = bitmap?.let { "${it.width}x${it.height}" } ?: "failed"
        val path =
            try {
                // The request is the same one loadOrNull just ran; a load failure becomes the
                // reason text instead of ending the loop.
                loader.loadFile(request)
            } catch (e: ImageLoadException) {
                "none (${e.reason})"
            }
        // peek only inspects the memory cache and starts no load.
        println("$file: $loaded, in memory: ${loader.peek(request) != null}, file: $path")
    }
}
