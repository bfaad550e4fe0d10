/*
 * Records which peer snapshots were accepted and converts settings between local and shared form.
 * toShared re-keys monitor-scoped data by physical monitor key and rewrites the "local" host id to
 * the sender's agent id. mergeShared reverses this: the receiver's own agent id becomes "local"
 * and the sender's "local" becomes the sender's id. Merging only adds or overwrites entries, never
 * deletes local ones, and reports whether anything changed. SettingsSync keeps the highest
 * timestamp per sender, so callers can drop stale snapshots with shouldAccept and then record
 * accepted ones with mark.
 */
package com.sollevio.core.net

import com.sollevio.core.AppConfig
import com.sollevio.core.Host
import com.sollevio.core.LOCAL_HOST_ID
import com.sollevio.core.Monitor
import com.sollevio.core.Scene
import com.sollevio.core.brandModelKeyOf
import com.sollevio.core.inputHostHotkeyKey
import com.sollevio.core.physicalKeyOf
import java.util.concurrent.ConcurrentHashMap

/**
 * 本机已接受的 SharedSettings 登记表。
 */
object SettingsSync {

    // fromAgentId → 最近一次接受的 ts
    private val lastTs = ConcurrentHashMap<String, Long>()

    /**
     * Example: if the last accepted ts from agent A is 1000, a snapshot with ts 1000 is rejected
     * (strictly greater is required) and one with 1001 is accepted. An unknown sender is compared
     * against 0, and a blank sender id is always rejected.
     */
    fun shouldAccept(s: SharedSettings): Boolean {
        if (s.fromAgentId.isBlank()) return false
        val last = lastTs[s.fromAgentId] ?: 0L
        return s.ts > last
    }

    fun mark(fromAgentId: String, ts: Long) {
        if (fromAgentId.isBlank()) return
        val prev = lastTs[fromAgentId] ?: 0L
        // maxOf keeps the record monotonic, so marking an older ts after a newer one does not let
        // stale snapshots pass shouldAccept again.
        lastTs[fromAgentId] = maxOf(prev, ts)
    }

    /**
     * Returns 0 when nothing has been accepted from that sender yet.
     */
    fun lastFrom(fromAgentId: String): Long = lastTs[fromAgentId] ?: 0L
}

/**
 * 设置自动同步
 * 设计原则：
 *  1. 以物理显示器键作为跨设备身份，monitor_id 仅在本机有效。
 *  2. 只交换"共享设置"子集：hosts、端口绑定、场景、快捷键、显示器输入码。
 *  3. 对端收到后用"合并"而非覆盖（不删除本机独有项）。
 */

/**
 * 对端输入码快照的采纳窗口（ms）。仅当对端快照 ts 比本机记录时点新出超过该值，
 * 才采纳对端该显示器的输入码。
 */
private const val LOCAL_INPUT_AUTHORITY_MS = 2000L

/**
 * 把本机配置投影成可发往对端的共享内容。
 * 本机 hosts 在发送端表示为 id=="local"，发送时替换成 [ownerAgentId]。
 */
fun AppConfig.toShared(ownerAgentId: String, now: Long = System.currentTimeMillis()): SharedSettings {
    // 端口绑定：以物理显示器键为键
    val bindings = mutableMapOf<String, Map<String, String>>()
    // A binding whose monitor id is absent from monitors is dropped, because it has no physical
    // key. Here "local" becomes ownerAgentId without the blank check that outgoingHostId applies.
    for ((monId, m) in portBindings) {
        val mon = monitors.firstOrNull { it.id == monId } ?: continue
        val key = physicalKeyOf(mon)
        bindings[key] = m.mapValues { (_, h) -> if (h == LOCAL_HOST_ID) ownerAgentId else h }
    }

    // 已知输入码：以物理显示器键为键
    val monitorInputs = mutableMapOf<String, Int>()
    // Uses the same skip rule. If two monitors share a physical key, the later entry overwrites
    // the earlier one.
    for ((monId, code) in knownInputs) {
        val mon = monitors.firstOrNull { it.id == monId } ?: continue
        val key = physicalKeyOf(mon)
        monitorInputs[key] = code
    }

    // With no local host, fromName is empty, and receivers then do not add the sender as a host.
    val local = hosts.firstOrNull { it.isLocal }

    // Only non-local hosts are listed. The sender describes itself through fromAgentId, fromName
    // and fromOs instead.
    return SharedSettings(
        fromAgentId = ownerAgentId,
        fromName = local?.name ?: "",
        fromOs = local?.os ?: "",
        portBindings = bindings,
        hosts = hosts.filterNot { it.isLocal },
        scenes = scenes.map { sceneToShared(it, ownerAgentId) },
        hotkeys = hotkeys.sharedHotkeys(ownerAgentId),
        monitorInputs = monitorInputs,
        ts = now,
    )
}

/** 发送端视角的 "local" 替换成 [ownerAgentId]（[ownerAgentId] 为空时保持原样）。 */
private fun outgoingHostId(hostId: String, ownerAgentId: String): String =
    if (hostId == LOCAL_HOST_ID && ownerAgentId.isNotBlank()) ownerAgentId else hostId

/** 场景投影：绑定键由 monitor id 转成物理键，host id 转成发送端视角。 */
private fun AppConfig.sceneToShared(scene: Scene, ownerAgentId: String): Scene {
    val assignments = mutableMapOf<String, String>()
    for ((monId, hostId) in scene.hostAssignments) {
        // 场景绑定键是 monitor id；转成物理键
        val mon = monitors.firstOrNull { it.id == monId } ?: continue
        val key = physicalKeyOf(mon)
        // Example: with owner "A", the assignment mon1→"local" becomes physicalKeyOf(mon1)→"A".
        // With a blank owner, "local" is kept.
        assignments[key] = outgoingHostId(hostId, ownerAgentId)
    }
    return scene.copy(
        hostAssignments = assignments,
        pointerTargetHost = scene.pointerTargetHost?.let { outgoingHostId(it, ownerAgentId) },
    )
}

/** input:host:<hostId> → 替换 host id 为发送端视角 */
private fun Map<String, String>.sharedHotkeys(ownerAgentId: String): Map<String, String> =
    mapKeys { (k, _) ->
        if (k.startsWith("input:host:")) inputHostHotkeyKey(outgoingHostId(k.removePrefix("input:host:"), ownerAgentId)) else k
    }

/**
 * 把对端发来的 [SharedSettings] 合并进本机配置。
 * 策略：
 *  - hosts：发送方本机没有则按 fromName 添加；对端 hosts 本机没有则添加；剔除 id 等于本机 agentId 的 host。
 *  - 端口绑定：用物理显示器键在我方找到对应 monitor；对端视角 hostId 等于本机 agentId 时换成 "local"；
 *    本机已把该显示器绑给 "local" 时，不再接受对端指向 "local" 的绑定。
 *  - 输入码：对端快照 ts 比本机记录时点新出 [LOCAL_INPUT_AUTHORITY_MS] 才采纳。
 *  - 场景：映射到本机视角后，同名场景不存在或内容不同则添加。
 *  - 快捷键：映射到本机视角后并入，同键以对端为准。
 * 返回合并后的新配置及是否有变化（调用方负责落盘 + 广播刷新 UI）。
 *
 * @param localInputRecordedAt 本机对某显示器（monitor id）最近一次记录输入码的时间戳（ms）；默认返回 0。
 */
fun AppConfig.mergeShared(
    s: SharedSettings,
    localInputRecordedAt: (monitorId: String) -> Long = { 0L },
): Pair<AppConfig, Boolean> {
    // 未知发送方（空 agentId）或空包 → 不合并
    if (s.fromAgentId.isBlank() || s.isEmpty()) return this to false
    // cur collects the copy from each step, and comparing it with this at the end gives the
    // changed flag.
    var cur = this

    // 1) hosts：发送方及对端 hosts（已替换 id）若本机无则添加；对端的伪本机跳过。
    if (cur.hosts.none { it.id == s.fromAgentId }) {
        // A sender without a name is not added as a host.
        if (s.fromName.isNotBlank()) {
            cur = cur.addHost(Host(id = s.fromAgentId, name = s.fromName, os = s.fromOs, isLocal = false))
        }
    }
    for (h in s.hosts) {
        // The sender's own local entry is skipped here, because the sender is already covered by
        // fromAgentId.
        if (h.isLocal || h.id == LOCAL_HOST_ID) continue   // 发送端伪本机，不转发
        if (cur.hosts.none { it.id == h.id }) cur = cur.addHost(h)
    }
    // 剔除任何 id == 本机 agentId 的 host
    if (network.agentId.isNotBlank()) {
        // A peer may list the receiver under its agent id. Locally the receiver is the "local"
        // host, so that entry is removed.
        cur = cur.copy(hosts = cur.hosts.filterNot { it.id == network.agentId })
    }

    val myAgentId = network.agentId

    // 2) portBindings：按物理显示器键找本机显示器；对端视角的本机 agentId → "local"。
    for ((physicalKey, m) in s.portBindings) {
        // A physical key with no local match skips every port for that monitor.
        val monId = cur.monitorIdForPhysicalKey(physicalKey) ?: run {
            println("[SolleVio] 同步告警：本机未找到匹配物理键 '$physicalKey' 的显示器，该显示器的端口绑定被跳过")
            continue
        }
        for ((portKey, hostId) in m) {
            // Non-numeric port keys are ignored.
            val port = portKey.toIntOrNull() ?: continue
            val mappedHostId = if (myAgentId.isNotBlank() && hostId == myAgentId) LOCAL_HOST_ID else hostId
            // This is read from cur on each iteration, so it also reflects bindings made earlier
            // in this loop.
            val alreadyLocalSet = cur.portBindings[monId]?.values?.contains(LOCAL_HOST_ID) == true
            // 本机已把该显示器绑给"本机"（local）→ 跳过指向本机的对端绑定。
            if (alreadyLocalSet && mappedHostId == LOCAL_HOST_ID) continue
            cur = cur.bindPort(monId, port, mappedHostId)
        }
    }

    // 2.5) monitorInputs：对端快照足够新则采纳对端输入码，否则保留本机值（分歧时记日志）。
    for ((physicalKey, code) in s.monitorInputs) {
        val mid = cur.monitorIdForPhysicalKey(physicalKey) ?: continue
        val localRecordedAt = localInputRecordedAt(mid)
        // Example: if the local code was recorded at 10000, ts 12000 is not above 12000 and the
        // local code is kept, while 12001 adopts the peer's code. With the default of 0, any ts
        // above 2000 wins.
        val senderAuthoritative = s.ts > localRecordedAt + LOCAL_INPUT_AUTHORITY_MS
        if (senderAuthoritative) {
            if (cur.knownInputs[mid] != code) {
                println("[SolleVio] 采纳对端口码：$mid → $code（对端快照 ${s.ts} 新于本机记账 $localRecordedAt）")
            }
            cur = cur.withKnownInput(mid, code)
        } else if (cur.knownInputs[mid] != null) {
            if (cur.knownInputs[mid] != code) {
                println("[SolleVio] 忽略对端的旧口码快照：$mid 对端=$code 本机=${cur.knownInputs[mid]}（对端快照 ${s.ts} 未新于本机记账 $localRecordedAt + ${LOCAL_INPUT_AUTHORITY_MS}ms）")
            }
        }
    }

    // 2.6) scenes：把对端 scene 从对端视角映射到本机视角再落。见 sceneFromShared 注释。
    for (sc in s.scenes) {
        val mapped = cur.sceneFromShared(sc, s.fromAgentId, myAgentId)
        // 同名场景不存在或内容不同 → 添加
        if (cur.scenes.firstOrNull { it.name == mapped.name } != mapped) {
            cur = cur.addScene(mapped)
        }
    }

    // 3) hotkeys：输入切页绑定也互通（key 中 host id 由对端视角 → 本机视角）；同键以对端为准。
    if (s.hotkeys.isNotEmpty()) {
        // With map plus, the right-hand (peer) value wins on equal keys.
        cur = cur.copy(hotkeys = cur.hotkeys + s.hotkeys.incomingHotkeys(s.fromAgentId, myAgentId))
    }

    // Structural comparison with the original config; the flag is true if any step changed
    // something.
    return cur to (cur != this)
}

/** 对端视角 host id → 本机视角：本机 agentId → "local"；"local" → 发送方 agentId；其余保持。 */
private fun incomingHostId(remoteHostId: String, fromAgentId: String, myAgentId: String): String = when {
    // Example: receiver "B", sender "A": "B" becomes "local", "local" becomes "A", and "C" stays
    // "C". The check on myAgentId runs first.
    myAgentId.isNotBlank() && remoteHostId == myAgentId -> LOCAL_HOST_ID
    remoteHostId == LOCAL_HOST_ID && fromAgentId.isNotBlank() -> fromAgentId
    else -> remoteHostId
}

/**
 * 把对端 [Scene] 从"对端视角"映射回本机视角。
 *  1. host id：经 [incomingHostId] 映射。
 *  2. 绑定键：可能是 monitor id 或物理键；先按 monitor id 匹配，再按物理键回查，落成本机 monitor id；
 *     两者都找不到的键丢弃。
 */
private fun AppConfig.sceneFromShared(
    sc: Scene,
    fromAgentId: String,
    myAgentId: String,
): Scene {
    val mapped = mutableMapOf<String, String>()
    for ((k, v) in sc.hostAssignments) {
        // Each key is tried first as a local monitor id, then as a physical key with the
        // brand/model fallback. Keys that match neither are dropped.
        val monId = monitors.firstOrNull { it.id == k }?.id
            ?: monitorIdForPhysicalKey(k)
            ?: continue
        mapped[monId] = incomingHostId(v, fromAgentId, myAgentId)
    }
    return sc.copy(
        hostAssignments = mapped,
        pointerTargetHost = sc.pointerTargetHost?.let { incomingHostId(it, fromAgentId, myAgentId) },
    )
}

/**
 * 把对端视角快捷键键中的 host id 映射到本机视角（见 [incomingHostId]）。
 */
private fun Map<String, String>.incomingHotkeys(
    fromAgentId: String,
    myAgentId: String,
): Map<String, String> = mapKeys { (key, _) ->
    if (!key.startsWith("input:host:")) return@mapKeys key
    // Mirrors sharedHotkeys in the opposite direction. Keys without the input:host: prefix pass
    // through unchanged.
    inputHostHotkeyKey(incomingHostId(key.removePrefix("input:host:"), fromAgentId, myAgentId))
}

/** 把物理显示器键反查本机 monitor id。优先命中新式物理键，回退旧格式 brand_model 键（仅唯一匹配时）。 */
private fun AppConfig.monitorIdForPhysicalKey(key: String): String? =
    monitors.firstOrNull { physicalKeyOf(it) == key }?.id
        ?: monitors.filter { brandModelKeyOf(it) == key }.singleOrNull()?.id

/** 凭物理显示器键取本机显示器；优先新式物理键，回退旧式 brand_model（同 [monitorIdForPhysicalKey]）。 */
fun AppConfig.monitorForPhysicalKey(key: String): Monitor? =
    monitors.firstOrNull { physicalKeyOf(it) == key }
        ?: monitors.filter { brandModelKeyOf(it) == key }.singleOrNull()
