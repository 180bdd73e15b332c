package io.eltavan.imageloader

/** What is known of an artwork's sources, by source key ([imageCacheKey]). */
data class VariantRecord(
    /** Sources fetched before, with the pixel size they had. */
    val fetched: Map<String, Pair<Int, Int>> = emptyMap(),
    /** Network sources that were not found. */
    val missing: Set<String> = emptySet(),
)

/** Records, per artwork key, which sources were fetched at which size and which were missing. */
interface VariantIndex {
    fun get(key: String): VariantRecord

    fun recordFetched(key: String, sourceKey: String, width: Int, height: Int)

    fun recordMissing(key: String, sourceKey: String)
}

/** The [ImageLoader]'s default [VariantIndex]: in memory, thread-safe. */
class MemoryVariantIndex : VariantIndex {
    private val records = HashMap<String, VariantRecord>()

    override fun get(key: String): VariantRecord = synchronized(records) { records[key] ?: VariantRecord() }

    override fun recordFetched(key: String, sourceKey: String, width: Int, height: Int) = update(key) {
        it.copy(fetched = it.fetched + (sourceKey to (width to height)))
    }

    override fun recordMissing(key: String, sourceKey: String) = update(key) { it.copy(missing = it.missing + sourceKey) }

    private fun update(key: String, change: (VariantRecord) -> VariantRecord) {
        synchronized(records) { records[key] = change(get(key)) }
    }
}
