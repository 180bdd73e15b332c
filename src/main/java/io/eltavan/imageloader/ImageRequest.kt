package io.eltavan.imageloader

import androidx.compose.ui.unit.IntSize
import kmpcommon.uri.Uri

/**
 * What to load: the artwork [key], its candidate [sources] (ordered by [orderSources]), the wanted
 * box [size] and how the image is to be [scale]d into it.
 */
data class ImageRequest(
    val key: String,
    val sources: List<ImageSource>,
    val size: IntSize,
    val scale: ImageScale,
) {
    companion object {
        /** One source [url], keyed by the URL, fitted into [maxWidth]×[maxHeight]. */
        fun of(url: String, maxWidth: Int, maxHeight: Int): ImageRequest =
            ImageRequest(url, listOf(ImageSource(url)), IntSize(maxWidth, maxHeight), ImageScale.Fit)
    }
}

/** One place an image can be fetched from; [width]/[height] are its pixel size, 0 when not known. */
data class ImageSource(
    val url: String,
    val width: Int = 0,
    val height: Int = 0,
    val crop: SourceCrop = SourceCrop.None,
)

/** [Cover] fills the box on both axes; [Fit] fits inside it. */
enum class ImageScale { Cover, Fit }

/** What is cut from a source after decoding: nothing, or the centred 16:9 frame ([DecodedImage.cropped]). */
enum class SourceCrop { None, Letterbox16x9 }

/** Fetches and decodes one source. Implementations are handed to [ImageLoader] by its caller. */
interface ImageFetcher {
    /** Decodes [uri] for the box [size] under [scale]; null declines the URI, failures throw [ImageLoadException]. */
    suspend fun fetch(uri: Uri, size: IntSize, scale: ImageScale): DecodedImage?
}

/** A load failure with its [reason]. */
class ImageLoadException(val reason: Reason, message: String) : Exception(message) {
    enum class Reason { NotFound, Undecodable, Unsupported, RecentlyFailed }
}
