package com.sollevio.core

import java.io.File
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.Executors
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Clipboard history store persisted as JSON.
 *
 * Keeps up to [MAX_HISTORY] entries, and the total size is also bounded to 100 MB.
 *
 * All operations are thread-safe. Writes are done on a background thread.
 */
class ClipHistoryStore(dir: File? = null) {

    companion object {
        /** Maximum number of entries kept in memory and on disk. */
        const val MAX_HISTORY = 200
        /** Upper bound on the cumulative size of all entries (100 MB). */
        const val MAX_TOTAL_BYTES: Int = 100 * 1024 * 1024
        /** Blob size cap for persistence (10 MB). */
        const val PERSIST_BLOB_CAP: Int = 10 * 1024 * 1024
    }

    private val baseDir: File = dir
        ?: File(System.getenv("SS_CONFIG_DIR") ?: File(System.getProperty("user.home"), ".sollevio").absolutePath)
    private val file = File(baseDir, "clip-history.json")
    private val json = Json { prettyPrint = false; ignoreUnknownKeys = true }
    private val lock = Any()
    /**
     * One daemon thread keeps writes in the order they were submitted and does not keep the JVM
     * alive.
     */
    private val writer = Executors.newSingleThreadExecutor { r -> Thread(r, "ds-clip-hist").apply { isDaemon = true } }

    // Newest first — use ConcurrentLinkedDeque for thread-safe iteration.
    private val entries = ConcurrentLinkedDeque<ClipHistoryEntry>()

    init {
        synchronized(lock) {
            if (file.exists()) {
                try {
                    // An unreadable or malformed file leaves the history empty, and the next write
                    // replaces it.
                    val loaded = json.decodeFromString(
                        ListSerializer(ClipHistoryEntry.serializer()),
                        file.readText()
                    )
                    // The file is stored newest first, so keep that order.
                    loaded.forEach { entries.addLast(it) }
                } catch (_: Exception) {}
            }
        }
    }

    fun all(): List<ClipHistoryEntry> = entries.toList()
    fun get(id: String): ClipHistoryEntry? = entries.firstOrNull { it.id == id }

    fun append(entry: ClipHistoryEntry) {
        synchronized(lock) {
            entries.addFirst(entry)
            // Trim by count
            while (entries.size > MAX_HISTORY) entries.pollLast()
            // Trim by total size (keep newest)
            trimByBytesLocked()
        }
        // Runs outside the lock. The writer saves whatever the entries hold when it runs, so
        // several quick appends may all save the same final state.
        scheduleWrite()
    }

    fun clear() {
        synchronized(lock) {
            entries.clear()
        }
        scheduleWrite()
    }

    // Must be called with lock held
    private fun trimByBytesLocked() {
        // Summed as Long so the total of many Int sizes cannot overflow.
        var total = entries.sumOf { it.bytes.toLong() }
        // The newest entry always stays, even if it alone exceeds MAX_TOTAL_BYTES. Example:
        // entries of 60 MB and 50 MB total 110 MB, so the older 50 MB one is dropped.
        while (total > MAX_TOTAL_BYTES && entries.size > 1) {
            val removed = entries.pollLast()
            if (removed != null) total -= removed.bytes
        }
    }

    private fun scheduleWrite() {
        writer.execute {
            synchronized(lock) {
                try {
                    file.parentFile?.mkdirs()
                    file.writeText(
                        json.encodeToString(ListSerializer(ClipHistoryEntry.serializer()), entries.toList())
                    )
                } catch (_: Exception) {}
            }
        }
    }
}
