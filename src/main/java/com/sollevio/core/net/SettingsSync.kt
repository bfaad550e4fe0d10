package com.sollevio.core.net

import java.util.concurrent.ConcurrentHashMap

/**
 * Локальный реестр принятых SharedSettings.
 */
object SettingsSync {

    // fromAgentId → последний принятый ts
    private val lastTs = ConcurrentHashMap<String, Long>()

    fun shouldAccept(s: SharedSettings): Boolean {
        if (s.fromAgentId.isBlank()) return false
        val last = lastTs[s.fromAgentId] ?: 0L
        // A repeated ts is rejected; with no prior entry, ts must exceed 0.
        return s.ts > last
    }

    fun mark(fromAgentId: String, ts: Long) {
        if (fromAgentId.isBlank()) return
        val prev = lastTs[fromAgentId] ?: 0L
        // maxOf keeps the stored ts from moving backwards if an older ts is marked later.
        lastTs[fromAgentId] = maxOf(prev, ts)
    }

    fun lastFrom(fromAgentId: String): Long = lastTs[fromAgentId] ?: 0L
}
