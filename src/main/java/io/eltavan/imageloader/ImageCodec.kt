package io.eltavan.imageloader

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import java.io.FileNotFoundException
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import okio.Buffer
import okio.FileSystem
import okio.Path
import okio.Sink
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.FilterMipmap
import org.jetbrains.skia.FilterMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.MipmapMode
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

/**
 * Decodes the image file at [path] with Skia, downscaled (never upscaled, aspect kept) so that it
 * fits inside [maxWidth]×[maxHeight] when [fit], else just covers it. The source size is the file's.
 *
 * @throws ImageLoadException [ImageLoadException.Reason.NotFound] for a missing file,
 *   [ImageLoadException.Reason.Undecodable] for bytes that are no image.
 */
fun decodeScaledFile(
    fileSystem: FileSystem,
    path: Path,
    maxWidth: Int,
    maxHeight: Int,
    fit: Boolean,
): DecodedImage {
    val bytes =
        try {
            fileSystem.read(path) { readByteArray() }
        } catch (e: FileNotFoundException) {
            throw ImageLoadException(ImageLoadException.Reason.NotFound, "no such file: $path")
        }
    val image =
        try {
            Image.makeFromEncoded(bytes)
        } catch (e: IllegalArgumentException) {
            throw ImageLoadException(ImageLoadException.Reason.Undecodable, "not an image: $path")
        }
    return image.use {
        val byWidth = maxWidth.toDouble() / it.width
        val byHeight = maxHeight.toDouble() / it.height
        val ratio = if (fit) min(byWidth, byHeight) else max(byWidth, byHeight)
        if (ratio >= 1.0) return DecodedImage(it.toComposeImageBitmap(), it.width, it.height)
        val width = (it.width * ratio).roundToInt().coerceAtLeast(1)
        val height = (it.height * ratio).roundToInt().coerceAtLeast(1)
        Surface.makeRasterN32Premul(width, height).use { surface ->
            val sampling = FilterMipmap(FilterMode.LINEAR, MipmapMode.LINEAR)
            surface.canvas.drawImageRect(it, Rect.makeWH(it.width.toFloat(), it.height.toFloat()),
                Rect.makeWH(width.toFloat(), height.toFloat()), sampling, null, true)
            surface.makeImageSnapshot().use { scaled -> DecodedImage(scaled.toComposeImageBitmap(), it.width, it.height) }
        }
    }
}

/** Writes [bitmap] to [sink] as WebP, with Skia's encoder. */
fun encodeWebpToSink(bitmap: ImageBitmap, sink: Sink) {
    val data = Image.makeFromBitmap(bitmap.asSkiaBitmap()).use { it.encodeToData(EncodedImageFormat.WEBP) }
        ?: error("WebP encoding failed (${bitmap.width}x${bitmap.height})")
    val buffer = Buffer().write(data.use { it.bytes })
    sink.write(buffer, buffer.size)
}

/**
 * This image with [crop] applied: [SourceCrop.Letterbox16x9] keeps the centred 16:9 frame of the
 * bitmap and cuts the source height the same way (see [declaredSize]).
 */
fun DecodedImage.cropped(crop: SourceCrop): DecodedImage {
    if (crop == SourceCrop.None) return this
    val frame = IntSize(bitmap.width, letterboxHeight(bitmap.width, bitmap.height))
    val framed = ImageBitmap(frame.width, frame.height)
    Canvas(framed).drawImageRect(bitmap, IntOffset(0, (bitmap.height - frame.height) / 2), frame, paint = Paint())
    return DecodedImage(framed, sourceWidth, letterboxHeight(sourceWidth, sourceHeight), retention)
}

/** Height of the centred 16:9 frame of a [width]×[height] image. */
internal fun letterboxHeight(width: Int, height: Int): Int = minOf(height, width * 9 / 16)
