/*
 * Merges this machine's monitors with the monitors that peers report into one list, and routes
 * each monitor id either to the local controller or to the peer that owns it. refresh() pulls peer
 * lists and rebuilds remoteOwners. mergedMonitors(), reached through refresh() or listMonitors(),
 * rebuilds localIds and the per-monitor fallback writers in extraWriters. Reads go to the primary
 * writer first and then to the fallbacks in order. Writes with several writers run in parallel,
 * and the call succeeds as soon as any one of them succeeds.
 */
package com.sollevio.core.net

import com.sollevio.core.CapabilitiesParser
import com.sollevio.core.DdcController
import com.sollevio.core.InputSource
import com.sollevio.core.Monitor
import com.sollevio.core.dedupeMonitors
import com.sollevio.core.isSamePhysicalDisplay
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * 「聚合器」：把本机显示器与各对等机的显示器合并成一个统一的显示器列表。
 *
 * 它自己实现了 [DdcController]，对外统一给出 Monitor 列表，并记录每个 id 的归属：
 * 本地由 [local] 处理，远端由对应对等机经网络处理。
 * setInputSource 有多个写入口时，会并发写入各写入口，任意一条成功即算成功。
 */
class FederatedDdcController(
    private val local: DdcController,
    private val coordinator: NetworkCoordinator,
) : DdcController {

    /** 最近一次合并出的「远端显示器 id → 持有它的对等机 agentId」。 */
    private var remoteOwners: Map<String, String> = emptyMap()

    /** 最近一次合并出的所有本机显示器 id。 */
    private var localIds: Set<String> = emptySet()

    /**
     * 每台逻辑显示器 id 可能被多台电脑看到。除了主写入口外，还保存其余真实写入口，
     * 用于主写入口读写失败时的补读/补写。
     */
    @Volatile
    private var extraWriters: Map<String, List<WriterTarget>> = emptyMap()

    /** 最近一次成功写入的逻辑屏 → 真实写入口，下次写入时优先尝试。 */
    private val lastGoodWriter = ConcurrentHashMap<String, WriterTarget>()

    /**
     * A null agentId means the local controller. Equality is by value, which lets the ordering
     * code drop duplicate targets.
     */
    private data class WriterTarget(val agentId: String?, val monitorId: String)

    /** 主动去拉一次各对等机的显示器列表（合并前刷新缓存）。 */
    @Synchronized
    fun refresh(): List<Monitor> {
        val fresh = coordinator.refreshRemoteMonitors()
        // If two agents report the same monitor id, toMap keeps the agent that comes last.
        remoteOwners = fresh.flatMap { (agentId, mons) -> mons.map { it.id to agentId } }.toMap()
        return mergedMonitors()
    }

    @Synchronized
    private fun mergedMonitors(): List<Monitor> {
        val locals = local.listMonitors()
        localIds = locals.map { it.id }.toSet()
        val remoteAll = coordinator.cachedRemoteMonitors()
        // 与本机某台显示器是同一物理屏的远端显示器不再列出，同一显示器不列两次。
        val remotes = remoteAll.values.flatten()
            .filterNot { r -> locals.any { isSamePhysicalDisplay(it, r) } }
        // The ids in this result become the keys of extraWriters, so only these ids get fallbacks.
        val primaryMonitors = dedupeMonitors(locals + remotes)

        // 对每台最终逻辑屏记录所有能认出它的真实写入口，主写入口之外的存为额外写入口。
        val discoveredExtras = HashMap<String, List<WriterTarget>>(primaryMonitors.size)
        for (m in primaryMonitors) {
            val candidates = ArrayList<WriterTarget>(2)
            // Each logical monitor gets at most one local candidate and at most one candidate per
            // agent, because only the first physical match is taken.
            locals.firstOrNull { isSamePhysicalDisplay(it, m) }?.let {
                candidates += WriterTarget(null, it.id)
            }
            remoteAll.forEach { (agentId, monitors) ->
                monitors.firstOrNull { isSamePhysicalDisplay(it, m) }
                    ?.let { candidates += WriterTarget(agentId, it.id) }
            }
            // The primary uses the localIds just set, but remoteOwners comes from the last
            // refresh(). For example, if local "A" is also seen by peer p as "B", the primary is
            // (null, "A") and the extras are [(p, "B")].
            val primary = primaryWriter(m.id)
            discoveredExtras[m.id] = candidates.filter { it != primary }
        }
        extraWriters = discoveredExtras
        return primaryMonitors
    }

    /**
     * An id that is neither in localIds nor in remoteOwners gets a null agentId, so write() sends
     * it to the local controller.
     */
    private fun primaryWriter(monitorId: String): WriterTarget =
        if (monitorId in localIds) WriterTarget(null, monitorId)
        else WriterTarget(remoteOwners[monitorId], monitorId)

    /**
     * Exceptions become false. A remote result only counts as success when it is exactly true, so
     * null also means failure.
     */
    private fun write(writer: WriterTarget, code: Int): Boolean = runCatching {
        val agent = writer.agentId
        if (agent == null) local.setInputSource(writer.monitorId, code)
        else coordinator.remoteSetInput(agent, writer.monitorId, code) == true
    }.getOrDefault(false)

    @Synchronized
    override fun listMonitors(): List<Monitor> = mergedMonitors()

    override fun backendStatus(): String? {
        // A null local status hides the remote count completely.
        val localStatus = local.backendStatus() ?: return null
        val remoteCount = coordinator.cachedRemoteMonitors().values.sumOf { it.size }
        return if (remoteCount > 0) "$localStatus；已合并 $remoteCount 台远端显示器" else localStatus
    }

    override fun diagnose(): String? = local.diagnose()

    /**
     * This resolves owners the same way as primaryWriter. A null result means the id is handled
     * locally.
     */
    private fun ownerOf(monitorId: String): String? =
        if (monitorId in localIds) null else remoteOwners[monitorId]

    override fun getInputSource(monitorId: String): Int? {
        // 以主写入口为主；额外写入口只在它读不到时兜底。
        val owner = ownerOf(monitorId)
        val primary = if (owner == null) local.getInputSource(monitorId)
        else coordinator.remoteGetInput(owner, monitorId)
        if (primary != null) return primary

        // Fallbacks are tried in the order they were discovered, and the first non-null code wins.
        return extraWriters[monitorId].orEmpty().firstNotNullOfOrNull { writer ->
            val agent = writer.agentId
            if (agent == null) local.getInputSource(writer.monitorId)
            else coordinator.remoteGetInput(agent, writer.monitorId)
        }
    }

    override fun setInputSource(monitorId: String, code: Int): Boolean {
        // 没有额外写入口时先刷新一次远端列表再取。
        val refreshedExtras = extraWriters[monitorId].orEmpty().ifEmpty {
            // A failed refresh is ignored, and the lookup simply runs again on whatever maps
            // exist.
            runCatching { refresh() }
            extraWriters[monitorId].orEmpty()
        }
        val primary = primaryWriter(monitorId)
        // The order is: last good writer, then the primary, then any extras not already listed.
        // For example, lastGood (p, "B"), primary (null, "A") and extras [(p, "B"), (q, "C")] give
        // [(p, "B"), (null, "A"), (q, "C")].
        val ordered = buildList {
            lastGoodWriter[monitorId]?.takeIf { it != primary }?.let(::add)
            add(primary)
            refreshedExtras.filter { it !in this }.forEach(::add)
        }
        // With a single writer, the write runs on the calling thread and there is no wait loop.
        if (ordered.size == 1) {
            val ok = write(ordered.first(), code)
            if (ok) lastGoodWriter[monitorId] = ordered.first()
            return ok
        }

        // 并发写入所有写入口，任意一条成功即算成功。
        val done = CountDownLatch(ordered.size)
        val winner = AtomicReference<WriterTarget?>(null)
        ordered.forEach { target ->
            Thread {
                try {
                    val ok = write(target, code)
                    // compareAndSet lets only the first successful thread record lastGoodWriter
                    // and log. Later successes still perform their writes but are not recorded.
                    if (ok && winner.compareAndSet(null, target)) {
                        lastGoodWriter[monitorId] = target
                        target.agentId?.let { agentId ->
                            val peerName = coordinator.peerStates()
                                .firstOrNull { it.agentId == agentId }?.name ?: agentId
                            println("[SolleVio] 已由「$peerName」代写切换（$monitorId → 口码 $code）")
                        }
                    }
                } finally {
                    done.countDown()
                }
            }.apply {
                // Daemon threads do not hold the JVM open. They may keep running after this method
                // has returned.
                isDaemon = true
                name = "ss-ddc-write"
                start()
            }
        }
        // 任一写入成功、全部写入结束或超时即返回。
        val deadline = System.currentTimeMillis() + WRITE_WAIT_MS
        // The loop body is empty because the condition does the work. It waits in 40 ms slices
        // until there is a winner, all threads have counted down, or 2500 ms have passed.
        while (System.currentTimeMillis() < deadline && winner.get() == null &&
            !done.await(WRITE_POLL_MS, TimeUnit.MILLISECONDS)
        ) {
        }
        // A write that succeeds after the deadline is reported as failure here, although it may
        // still update lastGoodWriter later.
        return winner.get() != null
    }

    override fun readCapabilities(monitorId: String): String? {
        // 能力描述也优先本地/归属端，失败再从额外写入口补读。
        val owner = ownerOf(monitorId)
        val primary = if (owner == null) local.readCapabilities(monitorId)
        else coordinator.remoteCapabilities(owner, monitorId)
        if (!primary.isNullOrBlank()) return primary
        // A blank primary result triggers the fallbacks. If none of them yields text, the original
        // null or blank primary is returned.
        return extraWriters[monitorId].orEmpty().firstNotNullOfOrNull { writer ->
            val agent = writer.agentId
            val caps = if (agent == null) local.readCapabilities(writer.monitorId)
            else coordinator.remoteCapabilities(agent, writer.monitorId)
            caps?.takeIf { it.isNotBlank() }
        } ?: primary
    }

    override fun discoverInputSources(monitorId: String): List<InputSource>? {
        // 远端显示器：从对等机读能力描述，再解析成输入口列表（解析为空时返回 null）。
        val remoteOwner = ownerOf(monitorId)
        // A remote-owned id only asks its owner and never falls back to the extras.
        if (remoteOwner != null) {
            val caps = coordinator.remoteCapabilities(remoteOwner, monitorId) ?: return null
            return CapabilitiesParser.parseInputSources(caps).takeIf { it.isNotEmpty() }
        }
        // 本机显示器：直接走本机的能力探测算法。
        val localSources = local.discoverInputSources(monitorId)
        if (!localSources.isNullOrEmpty()) return localSources

        // 主写入口没有有效结果时，从同一逻辑屏的远端额外写入口补读。
        for (writer in extraWriters[monitorId].orEmpty()) {
            // Local extras are skipped here because their agentId is null, so only peers are
            // consulted.
            val caps = writer.agentId?.let { coordinator.remoteCapabilities(it, writer.monitorId) } ?: continue
            CapabilitiesParser.parseInputSources(caps).takeIf { it.isNotEmpty() }?.let { return it }
        }
        // At this point localSources is null or empty, and it is returned unchanged.
        return localSources
    }

    private companion object {
        /**
         * This is the total wait for parallel writes. WRITE_POLL_MS is the length of each latch
         * wait within it.
         */
        const val WRITE_WAIT_MS = 2500L
        const val WRITE_POLL_MS = 40L
    }
}
