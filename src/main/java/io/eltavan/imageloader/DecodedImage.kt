package io.eltavan.imageloader

import androidx.compose.ui.graphics.ImageBitmap

/**
 * A decoded image plus the original (source) pixel dimensions, so callers can tell whether the
 * bitmap was downscaled.
 */
class DecodedImage(
    val bitmap: ImageBitmap,
    val sourceWidth: Int,
    val sourceHeight: Int,
    /**
     * How long a client should retain the in-RAM decoded bitmap (see [Retention]). Defaults to
     * [Retention.Persistent].
     */
    val retention: Retention = Retention.Persistent,
) {
    /** True when the decoded bitmap is smaller than the source image. */
    val downscaled: Boolean get() = bitmap.width < sourceWidth || bitmap.height < sourceHeight
}
