package io.eltavan.imageloader

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.IntSize
import java.util.concurrent.CopyOnWriteArrayList
import kmpcommon.uri.Uri
import okio.FileSystem
import okio.Path
import org.jetbrains.skia.Color
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

/** A [width]×[height] red image with a green band [band] px high across its middle. */
fun drawImage(width: Int, height: Int, band: Int = height): Image =
    Surface.makeRasterN32Premul(width, height).run {
        canvas.clear(Color.RED)
        val top = (height - band) / 2f
        canvas.drawRect(Rect.makeXYWH(0f, top, width.toFloat(), band.toFloat()), Paint().apply { color = Color.GREEN })
        makeImageSnapshot()
    }

fun drawBitmap(width: Int, height: Int, band: Int = height): ImageBitmap = drawImage(width, height, band).toComposeImageBitmap()

/** Writes a [width]×[height] PNG to [path]. */
fun writePng(path: Path, width: Int, height: Int): Path {
    FileSystem.SYSTEM.write(path) { write(drawImage(width, height).encodeToData(EncodedImageFormat.PNG)!!.bytes) }
    return path
}

/**
 * Answers URLs from [files], decoding at the asked size; an unknown URL is not found, a `ftp:`
 * URI is declined. Records each URL it fetches.
 */
class MapFetcher(private val files: Map<String, Path>, private val retention: Retention = Retention.Persistent) : ImageFetcher {
    val calls = CopyOnWriteArrayList<String>()

    override suspend fun fetch(uri: Uri, size: IntSize, scale: ImageScale): DecodedImage? {
        if (uri.scheme == "ftp") return null
        calls += uri.toString()
        val file = files[uri.toString()] ?: throw ImageLoadException(ImageLoadException.Reason.NotFound, "$uri")
        val decoded = decodeScaledFile(FileSystem.SYSTEM, file, size.width, size.height, scale == ImageScale.Fit)
        return DecodedImage(decoded.bitmap, decoded.sourceWidth, decoded.sourceHeight, retention)
    }
}

fun request(key: String, vararg urls: String, width: Int = 100, height: Int = 100, scale: ImageScale = ImageScale.Fit) =
    ImageRequest(key, urls.map { ImageSource(it) }, IntSize(width, height), scale)
