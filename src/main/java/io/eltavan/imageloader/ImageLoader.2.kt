package io.eltavan.imageloader

import androidx.compose.ui.unit.IntSize
import kmpcommon.log.Logger
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal val NOT_FOUND_TTL: Duration = 10.toDuration(DurationUnit.MINUTES)

/**
 * Case-sensitive prefix check; any other scheme counts as non-network.
 */
internal fun ImageSource.isNetwork(): Boolean =
    url.startsWith("https://") || url.startsWith("http://")

/**
 * Severity for a load failure: the cooldown short-circuit
 * ([ImageLoadException.Reason.RecentlyFailed]) is [Logger.Level.DEBUG]; any other reason is
 * [Logger.Level.WARN].
 */
fun loadFailureLevel(error: Throwable): Logger.Level =
    if ((error as? ImageLoadException)?.reason ===
        ImageLoadException.Reason.RecentlyFailed
    ) {
        Logger.Level.DEBUG
    } else {
        Logger.Level.WARN
    }

/** Width of one decoded-size bucket in px. */
private const val BUCKET_PX = 64

/**
 * Round a requested dimension up to a multiple of [BUCKET_PX] (clamped to [1], [1 << 20]), so
 * nearby request sizes share one decode/cache key.
 */
fun bucketPx(px: Int): Int {
    // The upper bound keeps the result at most 1 shl 20 (a multiple of 64), so the rounding never
    // overflows Int.
    val clamped = px.coerceIn(1, 1 shl 20)
    // Rounds up to the next multiple of 64, e.g. 1 → 64, 64 → 64, 65 → 128; the clamp turns zero
    // or negative sizes into 64.
    return ((clamped - 1) / BUCKET_PX + 1) * BUCKET_PX
}

fun requestBucket(request: ImageRequest): IntSize =
    IntSize(bucketPx(request.size.width), bucketPx(request.size.height))

/**
 * The in-memory variant key: the request key, the bucketed size from [requestBucket] and the
 * [scaleSuffix] that keeps [ImageScale.Fit] and [ImageScale.Cover] variants of the same bucket apart.
 */
fun memoryKey(request: ImageRequest): String {
    val bucket = requestBucket(request)
    // E.g. key "k" with request 100×65 under Fit → "k@128x128~fit".
    return "${request.key}@${bucket.width}x${bucket.height}${scaleSuffix(request.scale)}"
}

/** `~fit` for [ImageScale.Fit], empty for [ImageScale.Cover]. */
fun scaleSuffix(scale: ImageScale): String = if (scale == ImageScale.Fit) "~fit" else ""

/**
 * Order [sources] for a decode pass that takes the first usable one:
 *
 * 1. sources whose known dims cover [size] under [scale] — already fetched ones first, then by
 *    width ascending;
 * 2. sources with unknown dims, in their listed order;
 * 3. the smaller known sources — fetched ones that still cover half of [size] first, then by
 *    width descending.
 *
 * Known dims come from an earlier fetch recorded in [record], else from [declaredSize].
 */
fun orderSources(
    sources: List<ImageSource>,
    size: IntSize,
    scale: ImageScale,
    record: VariantRecord,
): List<ImageSource> {
    // Zero or one source needs no ordering and is returned as given.
    if (sources.size < 2) return sources
    // Dims of an earlier fetch take precedence over the declared ones.
    val sizes = sources.associateWith { source ->
        record.fetched[source.url.imageCacheKey()] ?: declaredSize(source)
    }
    val fetched = sources.filterTo(HashSet()) { record.fetched.containsKey(it.url.imageCacheKey()) }
    val (known, unknown) = sources.partition { sizes.getValue(it) != null }
    val (covering, smaller) = known.partition { covers(sizes.getValue(it)!!, size, scale) }
    // Halves round up, e.g. 101×75 → 51×38.
    val half = IntSize((size.width + 1) / 2, (size.height + 1) / 2)
    return covering.sortedWith(
        compareBy<ImageSource> { it !in fetched }.thenBy { sizes.getValue(it)!!.first },
    ) +
        unknown +
        smaller.sortedWith(
            compareBy<ImageSource> {
                // False sorts before true, so fetched sources that still cover half the size come
                // first.
                !(it in fetched && covers(sizes.getValue(it)!!, half, scale))
            }.thenByDescending { sizes.getValue(it)!!.first },
        )
}

/**
 * Pre-fetch pixel size of a source: [ImageSource.width]/[ImageSource.height] when both are
 * known, minus what [ImageSource.crop] crops away. Nonpositive dims → null.
 */
fun declaredSize(source: ImageSource): Pair<Int, Int>? {
    if (source.width <= 0 || source.height <= 0) return null
    val h = when (source.crop) {
        SourceCrop.None -> source.height
        // 16:9 frame inside a taller thumbnail
        SourceCrop.Letterbox16x9 -> minOf(source.height, source.width * 9 / 16)
    }
    return source.width to h
}

/** Whether [sourceSize] can serve [size] under [scale] without an upscale: Cover needs both axes, Fit either one. */
fun covers(sourceSize: Pair<Int, Int>, size: IntSize, scale: ImageScale): Boolean {
    val (w, h) = sourceSize
    if (w <= 0 || h <= 0) return false
    return when (scale) {
        ImageScale.Cover -> w >= size.width && h >= size.height
        ImageScale.Fit -> w >= size.width || h >= size.height
    }
}
