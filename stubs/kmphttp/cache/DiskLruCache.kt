// Stand-in for the kmphttp disk LRU cache, which can't be had here: a small working replacement
// with only the members this project calls. Value `i` of entry `k` is the file `k.i` in the
// directory; an edit writes `k.i.tmp` files that commit moves into place. A new instance finds the
// entries already in the directory, least recently modified first.
package kmphttp.cache

import java.io.Closeable
import okio.FileSystem
import okio.Path
import okio.Sink

class DiskLruCache(
    private val fileSystem: FileSystem,
    private val directory: Path,
    private val valueCount: Int,
    private val maxBytes: Long,
) {
    private val lock = Any()
    private val entries = LinkedHashMap<String, Long>(16, 0.75f, true) // key -> bytes, eldest first
    private val editing = HashSet<String>()
    private var totalBytes = 0L

    init {
        fileSystem.createDirectories(directory)
        // Values an unfinished edit left behind are dropped.
        fileSystem.list(directory).filter { it.name.endsWith(".tmp") }.forEach { fileSystem.delete(it) }
        fileSystem.list(directory)
            .groupBy { it.name.substringBeforeLast('.') }
            .filterValues { it.size == valueCount }
            .entries
            .sortedBy { (_, files) -> files.maxOf { fileSystem.metadata(it).lastModifiedAtMillis ?: 0L } }
            .forEach { (key, _) -> record(key) }
        trim()
    }

    /** The committed entry under [key], now the most recently used, or null when there is none. */
    fun get(key: String): Snapshot? = synchronized(lock) { if (entries[key] != null) Snapshot(key) else null }

    /** An editor for [key], or null while another edit of [key] is open. */
    fun edit(key: String): Editor? = synchronized(lock) { if (editing.add(key)) Editor(key) else null }

    inner class Snapshot internal constructor(private val key: String) : Closeable {
        fun getPath(index: Int): Path = valuePath(key, index)

        override fun close() = Unit
    }

    inner class Editor internal constructor(private val key: String) {
        fun newSink(index: Int): Sink = fileSystem.sink(tempPath(key, index))

        /** Moves the written values into place, replacing the entry's values, and evicts down to the budget. */
        fun commit(): Unit = synchronized(lock) {
            try {
                for (index in 0 until valueCount) {
                    if (fileSystem.exists(tempPath(key, index))) fileSystem.atomicMove(tempPath(key, index), valuePath(key, index))
                }
                record(key)
                trim()
            } finally {
                editing.remove(key)
            }
        }

        /** Drops the written values; the entry stays as it was. */
        fun abort(): Unit = synchronized(lock) {
            try {
                for (index in 0 until valueCount) fileSystem.delete(tempPath(key, index))
            } finally {
                editing.remove(key)
            }
        }
    }

    private fun valuePath(key: String, index: Int): Path = directory / "$key.$index"

    private fun tempPath(key: String, index: Int): Path = directory / "$key.$index.tmp"

    /** (Re)counts the bytes of [key]'s value files; called under [lock] or from init. */
    private fun record(key: String) {
        val bytes = (0 until valueCount).sumOf { fileSystem.metadataOrNull(valuePath(key, it))?.size ?: 0L }
        totalBytes += bytes - (entries.put(key, bytes) ?: 0L)
    }

    /** Evicts least recently used entries until their files fit in maxBytes. */
    private fun trim() {
        val iterator = entries.entries.iterator()
        while (totalBytes > maxBytes && iterator.hasNext()) {
            val (key, bytes) = iterator.next()
            iterator.remove()
            totalBytes -= bytes
            for (index in 0 until valueCount) fileSystem.delete(valuePath(key, index))
        }
    }
}
