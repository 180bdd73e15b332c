package io.eltavan.imageloader

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntSize
import java.util.concurrent.CancellationException
import kmpcommon.log.Logger
import kmpcommon.uri.Uri
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import okio.ByteString.Companion.encodeUtf8
import okio.Path

/**
 * Image loader/cache for Compose Multiplatform: resolves an [ImageRequest] through its sources via
 * [ImageFetcher]s, with an in-memory bitmap cache ([MemoryImageCache]) and an optional persistent
 * [ScaledImageCache] holding downscaled bitmaps. Concurrent loads of the same key share one decode.
 *
 * [loadOrNull] never throws (it resolves to `null` on failure); [load] propagates failures.
 *
 * @param fetchers ordered list; the first whose [ImageFetcher.fetch] returns non-null handles the source.
 */
class ImageLoader(
    private val fetchers: List<ImageFetcher>,
    private val scaledCache: ScaledImageCache? = null,
    logger: Logger? = null,
    memoryCacheBytes: Long = 32L * 1024 * 1024,
    networkParallelism: Int = 4,
    localParallelism: Int = 2,
    private val variantIndex: VariantIndex = MemoryVariantIndex(),
) {
    internal val logger = logger?.fork("image-loader")

    // In-memory bitmap cache shared by every load().
    private val memory = MemoryImageCache(memoryCacheBytes)

    // Configured memory budget.
    @Volatile
    private var memoryBudget: Long = memoryCacheBytes

    // Separate LIFO gates for network and local loads, so slow network fetches don't hold up local decodes;
    // newest requests are served first.
    private val networkGate = LifoGate(networkParallelism)
    private val localGate = LifoGate(localParallelism)

    // SupervisorJob so one failed/cancelled decode doesn't cancel every other flight.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** An in-progress decode shared by every concurrent load with the same key, with its demand-driven lifetime. */
    private class Flight(val job: Deferred<ImageBitmap>) {
        var waiters = 0 // consumers still awaiting; the job is cancelled once this drops to zero
    }

    private val lock = Any()
    private val inFlight = HashMap<String, Flight>()
    private val notFound = HashMap<String, TimeMark>() // sourceKey -> when a not-found was observed

    /**
     * Returns the in-memory bitmap for [request]'s exact variant without launching a load, or null when it is
     * not resident. Unlike [load] it never fetches, spawns a flight, or holds a gate.
     */
    fun peek(request: ImageRequest): ImageBitmap? = memory.peek(memoryKey(request))

    /** Loads a single already-resolved [ImageRequest], returning `null` on any `Throwable`. */
    suspend fun loadOrNull(request: ImageRequest): ImageBitmap? =
        try {
            load(request)
        } catch (e: CancellationException) {
            throw e // never swallow cooperative cancellation
        } catch (t: Throwable) {
            logger?.log(loadFailureLevel(t), "load failed: ${request.key}", t)
            null
        }

    /**
     * Loads [request] into an [ImageBitmap]; failures are thrown. [cacheInMemory] false skips the memory tier.
     */
    @Suppress("CognitiveComplexMethod", "CyclomaticComplexMethod", "ReturnCount")
    suspend fun load(
        request: ImageRequest,
        cacheInMemory: Boolean = true,
    ): ImageBitmap {
        val key = memoryKey(request)
        // These are lock-free fast paths. A miss here can still be served by the re-check inside
        // loadUncached.
        memory.peek(key)?.let { return it } // exact variant already resident
        peekCovering(request)?.let { return it } // resident higher-res covers a smaller ask

        val flight =
            synchronized(lock) {
                val f =
                    inFlight.getOrPut(key) {
                        // The flight starts lazily so that creating the Deferred inside the lock
                        // does no work. Every waiter calls start() after leaving the lock, and
                        // calls after the first do nothing.
                        Flight(
                            scope.async(start = CoroutineStart.LAZY) {
                                // The flight is keyed only by the memory key, so a later caller
                                // that joins it gets the cacheInMemory choice of the caller that
                                // created it.
                                loadUncached(request, key, cacheInMemory)
                            },
                        )
                    }
                // The count is only changed under the lock. Each increment here is matched by
                // exactly one decrement in the finally block below.
                f.waiters++
                f
            }
        flight.job.start()
        try {
            return flight.job.await()
        } finally {
            // This runs on success, failure and cancellation of this caller alike, so a waiter
            // that leaves never keeps the flight alive.
            synchronized(lock) {
                flight.waiters--
                if (flight.waiters == 0) {
                    // Removal is by identity, so a newer flight registered under the same key is
                    // never dropped. A completed flight is also removed here, which means a failed
                    // key starts a fresh load on the next call.
                    if (inFlight[key] === flight) inFlight.remove(key)
                    // The shared decode is cancelled only when nobody is left to receive it.
                    if (!flight.job.isCompleted) flight.job.cancel()
                }
            }
        }
    }

    /** Miss path: acquires the gate, re-checks memory, consults the disk cache, then fetches/decodes under retention. */
    private suspend fun loadUncached(
        request: ImageRequest,
        key: String,
        cacheInMemory: Boolean,
    ): ImageBitmap =
        gateFor(request).withPermit {
            // A flight for the same key may have finished while this one waited at the gate.
            memory.peek(key)?.let { return@withPermit it } // another flight may have inserted it
            // Scaled disk cache first, else fetch and decode.
            val decoded =
                fromScaledCache(key)?.let { DecodedImage(it, it.width, it.height) }
                    ?: try {
                        fetchAndDecode(request, key)
                    } catch (e: ImageLoadException) {
                        // Fall back to any resident variant of the same artwork rather than failing.
                        return@withPermit memory.peekLargest(request.key) ?: throw e
                    }
            when (decoded.retention) {
                // A None result is never cached. A resident variant of the same artwork is
                // preferred over it.
                Retention.None -> return@withPermit memory.peekLargest(request.key) ?: decoded.bitmap
                Retention.Memory -> if (cacheInMemory) memory.put(key, decoded.bitmap, standIn = true)
                Retention.Persistent -> if (cacheInMemory) memory.put(key, decoded.bitmap)
            }
            decoded.bitmap
        }

    /**
     * Resident-variant short-circuit: return a memory-cached higher variant of the same media that covers
     * [request], at the same scale, when one is resident. Null when none covers; the caller then uses the
     * scaled cache / fetch.
     */
    private fun peekCovering(request: ImageRequest): ImageBitmap? {
        val bucket = requestBucket(request)
        return memory.peekCovering(request.key, bucket.width, bucket.height, scaleSuffix(request.scale))
    }

    /** Requests with any http(s) source use [networkGate]; all others use [localGate]. */
    private fun gateFor(request: ImageRequest): LifoGate =
        if (request.sources.any { it.url.startsWith("http://") || it.url.startsWith("https://") }) networkGate else localGate

    /**
     * Fire-and-forget: warms the in-memory cache for [request] in the background without blocking the caller.
     * No-op when already memory-resident. Never throws.
     */
    fun prefetch(request: ImageRequest) {
        if (memory.peek(memoryKey(request)) != null) return
        // The load runs in the loader's own scope, so it outlives the caller. loadOrNull keeps
        // ordinary failures from escaping the launched coroutine.
        scope.launch { loadOrNull(request) }
    }

    /**
     * Returns the on-disk file path of the scaled cache entry for [request], writing it first on a miss.
     * Non-persistent images get a transient file instead. Null when no [ScaledImageCache] is configured.
     */
    @Suppress("CognitiveComplexMethod")
    suspend fun loadFile(request: ImageRequest): Path? {
        val diskCache = scaledCache ?: return null
        val key = memoryKey(request)
        val fileKey = diskKey(key)
        diskCache.filePath(fileKey)?.let { return it } // warm scaled-cache hit
        return gateFor(request).withPermit {
            // This is a double check. The first lookup ran without the gate, and another load may
            // have written the entry while this one waited.
            diskCache.filePath(fileKey)?.let { return@withPermit it } // a concurrent load resolved the key
            // Reuse a bitmap resident in the memory cache instead of fetching it again.
            val decoded =
                memory
                    .peek(key, includeStandIns = false)
                    ?.let { DecodedImage(it, it.width, it.height) } ?: fetchFromSources(request)
            // Only persistent images enter the scaled cache. Everything else gets a transient
            // file.
            if (decoded.retention != Retention.Persistent) return@withPermit diskCache.transientFile(fileKey, decoded.bitmap)
            diskCache.put(fileKey, decoded.bitmap)
            // A put that leaves no entry is reported as a failure rather than returned as null,
            // since null means there is no scaled cache.
            diskCache.filePath(fileKey)
                ?: throw ImageLoadException(ImageLoadException.Reason.Undecodable, "scaled entry vanished after write: ${request.key}")
        }
    }

    /** URL + wanted box convenience for [loadFile]. */
    suspend fun loadFile(
        url: String,
        maxWidth: Int,
        maxHeight: Int,
    ): Path? = loadFile(ImageRequest.of(url, maxWidth, maxHeight))

    // ---- fetch cascade ----

    private suspend fun fromScaledCache(key: String): ImageBitmap? {
        val diskCache = scaledCache ?: return null
        return try {
            diskCache.get(diskKey(key))
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            logger?.log(Logger.Level.WARN, "scaled cache read failed: ${t.message}", t)
            null
        }
    }

    /**
     * Fetches and decodes [request], then writes the bitmap into the scaled disk cache when it was downscaled
     * ([DecodedImage.downscaled]) and has persistent retention. A failed write is logged, not thrown.
     */
    private suspend fun fetchAndDecode(
        request: ImageRequest,
        key: String,
    ): DecodedImage {
        val decoded = fetchFromSources(request)
        val diskCache = scaledCache
        // Only downscaled, persistent results are worth a disk entry. Full-size ones are refetched
        // from their source.
        if (!decoded.downscaled || decoded.retention != Retention.Persistent || diskCache == null) return decoded
        try {
            diskCache.put(diskKey(key), decoded.bitmap)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            logger?.log(Logger.Level.WARN, "scaled cache write failed: ${t.message}", t)
        }
        return decoded
    }

    /**
     * Walks [ImageRequest.sources] in the order given by [orderSources], returning the first that decodes; a
     * failing source falls through to the next. Network sources known to be missing are skipped. When all fail,
     * the first failure other than [ImageLoadException.Reason.NotFound] (else the first failure) is thrown with
     * the others attached as suppressed.
     */
    @Suppress("CognitiveComplexMethod")
    private suspend fun fetchFromSources(request: ImageRequest): DecodedImage {
        val size = requestBucket(request)
        val entry = variantIndex.get(request.key) // the known-variant index for this artwork

        val hardFailures = mutableListOf<ImageLoadException>()
        for (src in orderSources(request.sources, size, request.scale, entry)) {
            val sourceKey = src.url.imageCacheKey()
            val network = src.isNetwork()

            // Skip a network source recorded as missing (no fetcher call).
            if (network && sourceKey in entry.missing) {
                hardFailures += ImageLoadException(ImageLoadException.Reason.NotFound, "known missing: ${src.url}")
                continue
            }

            try {
                val decoded = fetchSource(src, size, request.scale)
                when (decoded.retention) {
                    Retention.Persistent -> variantIndex.recordFetched(request.key, sourceKey, decoded.sourceWidth, decoded.sourceHeight)
                    Retention.Memory, Retention.None -> Unit
                }
                return decoded
            } catch (e: ImageLoadException) {
                // Only network misses go into the variant index. Every NotFound, local or network,
                // also goes into the TTL map in fetchSource.
                if (network && e.reason == ImageLoadException.Reason.NotFound) variantIndex.recordMissing(request.key, sourceKey)
                logger?.log(Logger.Level.DEBUG, "source failed (${e.reason}): ${src.url}", e)
                hardFailures += e
            }
        }

        // A NotFound is reported only when nothing worse happened. For example, from [NotFound,
        // Undecodable] the Undecodable failure is thrown with the NotFound attached.
        val failure =
            hardFailures.firstOrNull { it.reason != ImageLoadException.Reason.NotFound }
                ?: hardFailures.firstOrNull()
                ?: throw ImageLoadException(ImageLoadException.Reason.Unsupported, "no sources: ${request.key}")
        // The identity check keeps the thrown exception from being added to itself, which
        // addSuppressed rejects.
        hardFailures.forEach { if (it !== failure) failure.addSuppressed(it) }
        throw failure
    }

    /**
     * Fetches one [ImageSource] to a [DecodedImage] via the fetchers. A source that was not found within
     * NOT_FOUND_TTL fails with NotFound straight away; an expired entry is dropped and the source refetched.
     */
    private suspend fun fetchSource(
        src: ImageSource,
        size: IntSize,
        scale: ImageScale,
    ): DecodedImage {
        val sourceKey = src.url.imageCacheKey()
        val markedAt =
            synchronized(lock) {
                notFound[sourceKey]
            }
        if (markedAt != null) {
            // A monotonic mark, so changes to the wall clock never lengthen or shorten the TTL.
            if (markedAt.elapsedNow() < NOT_FOUND_TTL) {
                throw ImageLoadException(ImageLoadException.Reason.NotFound, "known missing: ${src.url}")
            } else {
                synchronized(lock) { notFound.remove(sourceKey) }
            }
        }

        val uri = Uri.parse(src.url)
        val decoded =
            try {
                // A fetcher returning null declines the URI. Exceptions other than
                // ImageLoadException propagate without marking the source as missing.
                fetchers.firstNotNullOfOrNull { it.fetch(uri, size, scale) }
                    ?: throw ImageLoadException(ImageLoadException.Reason.Unsupported, "no fetcher handles: ${src.url}")
            } catch (e: ImageLoadException) {
                if (e.reason == ImageLoadException.Reason.NotFound) {
                    synchronized(lock) { notFound[sourceKey] = TimeSource.Monotonic.markNow() }
                }
                throw e
            }
        // The crop is applied after decoding, so the bucket size is used for the fetch and not for
        // the cropped result.
        return decoded.cropped(src.crop)
    }

    // ---- key derivation ----

    /** Derives the [ScaledImageCache] key: SHA-256 (hex) of the versioned memory [key] (see [memoryKey]). */
    private fun diskKey(key: String): String = "3:$key".encodeUtf8().sha256().hex()
}

internal val NOT_FOUND_TTL: Duration = 10.toDuration(DurationUnit.MINUTES)

/** Stable key of a source URL, under which the not-found map and the [VariantIndex] record it: its SHA-256 (hex). */
internal fun String.imageCacheKey(): String = encodeUtf8().sha256().hex()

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
        SourceCrop.Letterbox16x9 -> letterboxHeight(source.width, source.height)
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
