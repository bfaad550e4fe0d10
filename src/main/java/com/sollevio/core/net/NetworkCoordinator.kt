/*
 * Keeps one mutable AppConfig as the shared state and pairs it with a LanNode that reports peers
 * found on the local network. Methods that change trust (pairing, unpairing, code regeneration,
 * host sync) replace config, save it through store and pass the new value to onConfigChanged. Peer
 * lookups combine the persisted trustedPeers with lanNode.discoveredPeers(), and the discovered
 * host:port takes precedence where both exist. Each remote operation builds a new ProtoClient,
 * makes one call and accepts the reply only when the welcome is authed. The remote queries,
 * clipboard, input and pushSettings paths return null, 0 or false until start() has set running.
 */
package com.sollevio.core.net

import com.sollevio.core.AppConfig
import com.sollevio.core.ClipPayload
import com.sollevio.core.ConfigStore
import com.sollevio.core.Host
import com.sollevio.core.InputPayload
import com.sollevio.core.Monitor
import com.sollevio.core.TrustedPeer
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/**
 * NetworkCoordinator 桥接 LanNode（局域网发现）与本机配置：
 * 负责配对/解除配对、远控已配对 Agent 的监视器，以及剪贴板、输入事件与设置的推送。
 */
class NetworkCoordinator(
  private var config: AppConfig,
  private val store: ConfigStore,
  private val onConfigChanged: (AppConfig) -> Unit = {},
) {
  // Built once from the network section of the initial config; later syncConfig or updateConfig
  // calls replace config but do not rebuild this node.
  private val lanNode = LanNode(config.network)

  // Volatile so that a start or stop on one thread is seen by request methods running on other
  // threads.
  @Volatile private var running = false

  /** 启动局域网节点并同步已配对主机。可安全重复调用。 */
  fun start() {
    // running is set before lanNode.start(), so a discovery failure still leaves the coordinator
    // running and calls by persisted address keep working.
    if (running) return
    running = true
    try {
      lanNode.start()
    } catch (e: Exception) {
      System.err.println("SolleVio: 局域网发现启动失败（Agent 仍可用）: ${e.message}")
    }
    // 把已配对但未入主机列表的 TrustedPeer 同步为可管理主机。
    syncHostsFromPeers()
  }

  // Drops every cached remote monitor list; nothing is saved here.
  fun stop() {
    running = false
    lanNode.stop()
    remoteCache.clear()
  }

  val isRunning: Boolean get() = running

  fun currentConfig(): AppConfig = config

  /** 与全局设置同步网络配置（设置变更时调用）。 */
  fun syncConfig(newConfig: AppConfig) {
    // Only replaces the field: no save and no onConfigChanged call, unlike updateConfig, which
    // notifies but also does not save.
    config = newConfig
  }

  fun updateConfig(newConfig: AppConfig) {
    config = newConfig
    onConfigChanged(newConfig)
  }

  // ---- 对端视图 ----

  /** 已配对 + 在线发现的合并视图，按"自己→已配对→在线未配对"排序。 */
  fun peerStates(): List<PeerState> {
    // associateBy keeps the last entry when two discovered peers share an agentId.
    val online = lanNode.discoveredPeers().associateBy { it.agentId }
    val out = mutableListOf<PeerState>()
    // The local agent always comes first, with a loopback host, and is marked both online and
    // paired.
    out += PeerState(
      agentId = config.network.agentId,
      name = config.network.agentName,
      host = "127.0.0.1",
      tcpPort = config.network.tcpPort,
      online = true, paired = true, local = true,
    )
    for (tp in config.network.trustedPeers) {
      val dp = online[tp.agentId]
      out += PeerState(
        agentId = tp.agentId, name = tp.name,
        host = dp?.host ?: tp.host,
        tcpPort = dp?.tcpPort ?: tp.tcpPort,
        online = dp != null, paired = true,
        os = dp?.os ?: tp.os,
      )
    }
    // Discovered peers that match no trusted agentId are appended last as online but unpaired.
    for (dp in online.values) {
      if (config.network.trustedPeers.none { it.agentId == dp.agentId }) {
        out += PeerState(
          agentId = dp.agentId, name = dp.name,
          host = dp.host, tcpPort = dp.tcpPort,
          online = true, paired = false, os = dp.os,
        )
      }
    }
    return out
  }

  private fun hostFromPeer(peer: TrustedPeer): Host {
    // Strips a trailing "-ds" from the name. "office-ds" becomes "office", while a name of just
    // "-ds" becomes blank and falls back to the first 8 characters of agentId.
    val base = peer.name.removeSuffix("-ds")
    return Host(
      id = peer.agentId,
      name = base.ifBlank { peer.agentId.take(8) },
      // 对端未提供 os 时回退为「未知」。
      os = peer.os ?: "未知",
      isLocal = false,
    )
  }

  /** 把已配对但未入 hosts 的 TrustedPeer 建为主机条目；有变更时持久化并通知。 */
  private fun syncHostsFromPeers() {
    // Additions build up in cfg so that store.save and onConfigChanged run at most once, and only
    // when a host was actually added.
    var cfg = config
    var changed = false
    for (tp in config.network.trustedPeers) {
      if (cfg.hosts.none { it.id == tp.agentId }) {
        cfg = cfg.addHost(hostFromPeer(tp)); changed = true
      }
    }
    if (changed) {
      config = cfg
      store.save(config)
      onConfigChanged(cfg)
    }
  }

  // ---- 配对 ----

  fun pairingCode(): String = config.network.pairingCode

  fun regeneratePairingCode(): String {
    val nc = config.network.regenerateCode()
    config = config.copy(network = nc)
    store.save(config)
    onConfigChanged(config)
    return nc.pairingCode
  }

  /** 主动向已发现的对端发起配对。接受 agentId / host / name 子串 三种匹配。 */
  fun pairWith(agentIdOrHost: String, code: String): Pair<TrustedPeer?, String?> {
    // The first discovered peer matching any test wins. The name test is a case-insensitive
    // substring match, so "lab" matches "Lab-PC".
    val peer = lanNode.discoveredPeers().firstOrNull {
      it.agentId == agentIdOrHost || it.host == agentIdOrHost || it.name.contains(agentIdOrHost, ignoreCase = true)
    } ?: return null to "未发现在线 Agent「$agentIdOrHost」，请确认对方已启用跨机控制且在同一个网段"
    return try {
      // No token is sent and requireAuth is false, because the pairing code is the credential for
      // this call.
      val client = ProtoClient(peer.host, peer.tcpPort, config.network.agentId, config.network.agentName, token = null)
      val (welcome, resp) = client.call(
        PairRequest(code.trim(), config.network.agentId, config.network.agentName,
          localHostAddress(), config.network.tcpPort), requireAuth = false,
      )
      // An authed welcome means the remote side already trusts this agent, and no new token is
      // taken from this reply.
      if (welcome.authed) return null to "对端已信任本机但未返回新 token，请重试"
      when (resp) {
        is PairResponse -> if (resp.ok && resp.token != null) {
          val tp = TrustedPeer(
            agentId = peer.agentId, name = peer.name, host = peer.host,
            tcpPort = peer.tcpPort, token = resp.token, os = peer.os, lastSeenEpochMs = System.currentTimeMillis(),
          )
          // Any old entry with the same agentId is removed before the new one is appended, so
          // re-pairing replaces the token and does not duplicate the peer.
          config = config.copy(
            network = config.network.let { nc ->
              nc.copy(trustedPeers = nc.trustedPeers.filterNot { it.agentId == peer.agentId } + tp)
            },
          ).addHost(hostFromPeer(tp))
          store.save(config)
          onConfigChanged(config)
          // 配对成功后向对端推送一次本机设置快照，失败忽略。
          try {
            // Best effort only: a failure here does not undo the pairing, which has already been
            // saved.
            pushSettingsTo(tp, config.toShared(config.network.agentId))
          } catch (e: Exception) {
          }
          tp to null
        } else null to (resp.error ?: "配对失败")
        else -> null to "对端响应异常"
      }
    } catch (e: Exception) {
      null to "连接失败：${e.message}"
    }
  }

  /** 解除配对。 */
  fun unpair(agentIdOrName: String) {
    // Matches on exact agentId or a case-insensitive name substring. When nothing matches, it
    // returns without saving or notifying.
    val peer = config.network.trustedPeers
      .firstOrNull { it.agentId == agentIdOrName || it.name.contains(agentIdOrName, ignoreCase = true) }
      ?: return
    config = config.copy(
      network = config.network.let { nc ->
        nc.copy(trustedPeers = nc.trustedPeers.filterNot { it.agentId == peer.agentId })
      },
    ).removeHost(peer.agentId)
    store.save(config)
    onConfigChanged(config)
    // Removes the cache entry so cachedRemoteMonitors no longer lists this peer.
    remoteCache.remove(peer.agentId)
  }

  // ---- 远控已配对设备 ----

  /** 远端监视器缓存：agentId -> (peer, monitors, lastRefreshedAt)。 */
  private val remoteCache = ConcurrentHashMap<String, RemoteMonitors>()

  /** 按 agentId 精确查找已配对 TrustedPeer。 */
  private fun peerFor(agentId: String): TrustedPeer? =
    config.network.trustedPeers.firstOrNull { it.agentId == agentId }

  /** 按 agentId / 在线 host / 名称子串匹配一个已配对 TrustedPeer。 */
  private fun peerForMatch(query: String): TrustedPeer? {
    // For each trusted peer in order, it tests the exact agentId, then the host or name of its
    // discovered entry, then its persisted name. The first trusted peer that passes any test is
    // returned.
    val online = lanNode.discoveredPeers()
    return config.network.trustedPeers.firstOrNull {
      it.agentId == query ||
        online.firstOrNull { d -> d.agentId == it.agentId }?.let { d -> d.host == query || d.name.contains(query, ignoreCase = true) } == true ||
        it.name.contains(query, ignoreCase = true)
    }
  }

  /** 远程列出指定已配对 Agent 的监视器；失败返回 null。 */
  fun remoteListMonitors(agentIdOrQuery: String): List<Monitor>? {
    val peer = peerForMatch(agentIdOrQuery) ?: peerFor(agentIdOrQuery) ?: return null
    val resp = callPeer(peer, ListMonitors(config.network.agentId)) as? MonitorList
    return resp?.monitors
  }

  /** 远程读取指定对端某监视器的当前输入。 */
  fun remoteGetInput(agentIdOrQuery: String, monitorId: String): Int? {
    val peer = peerForMatch(agentIdOrQuery) ?: peerFor(agentIdOrQuery) ?: return null
    val resp = callPeer(peer, GetInput(monitorId, config.network.agentId)) as? InputValue
    return resp?.value
  }

  /** 远程切换指定对端某监视器输入。返回 ok。 */
  fun remoteSetInput(agentIdOrQuery: String, monitorId: String, code: Int): Boolean? {
    val peer = peerForMatch(agentIdOrQuery) ?: peerFor(agentIdOrQuery) ?: return null
    val resp = callPeer(peer, SetInput(monitorId, code, config.network.agentId)) as? SetResult
    return resp?.ok
  }

  /** 远端能力原文（capabilities string）。 */
  fun remoteCapabilities(agentIdOrQuery: String, monitorId: String): String? {
    val peer = peerForMatch(agentIdOrQuery) ?: peerFor(agentIdOrQuery) ?: return null
    val resp = callPeer(peer, CapsRequest(monitorId, config.network.agentId)) as? CapsResult
    return resp?.caps
  }

  /** 发起一次对端调用，带 token；未启动、连接失败或 token 失效时返回 null。 */
  private fun callPeer(peer: TrustedPeer, request: Msg): Msg? {
    // Uses the persisted host and port of peer, not a discovered address.
    if (!running) return null
    return try {
      val client = ProtoClient(peer.host, peer.tcpPort, config.network.agentId, config.network.agentName, peer.token)
      val (welcome, resp) = client.call(request)
      // The thrown exception is caught just below, so a rejected token and a network error both
      // give callers null.
      if (!welcome.authed) throw IOException("token 不被接受（需重新配对）")
      resp
    } catch (e: Exception) {
      null
    }
  }

  /** 本地主机、已配对主机及在 localMonitor 上有端口映射的主机，各带其映射端口。 */
  fun topologyFor(localMonitor: Monitor): List<TopologyEntry> {
    // LinkedHashMap keeps insertion order (local, then paired, then mapped hosts), and a host
    // added twice stays in its first position. targetCode is null for a host with no mapping on this
    // monitor.
    val seen = LinkedHashMap<String, Host>()
    // Order is local host, then hosts of trusted peers, then other hosts with a mapping. With
    // local L, paired P and mapped M, the result is L, P, M, and P keeps its place even if it also
    // has a mapping.
    config.hosts.firstOrNull { it.isLocal }?.let { seen[it.id] = it }
    for (tp in config.network.trustedPeers) {
      config.hosts.firstOrNull { it.id == tp.agentId }?.let { seen[it.id] = it }
    }
    config.hosts.filter { !it.isLocal }
      .filter { config.portForHost(localMonitor.id, it.id) != null }
      .forEach { seen[it.id] = it }
    return seen.values.map { host ->
      TopologyEntry(host = host, targetCode = config.portForHost(localMonitor.id, host.id))
    }
  }

  /** 主动刷新所有在线已配对 Agent 的监视器清单。 */
  fun refreshRemoteMonitors(): Map<String, List<Monitor>> {
    val out = mutableMapOf<String, List<Monitor>>()
    val online = lanNode.discoveredPeers().associateBy { it.agentId }
    for (tp in config.network.trustedPeers) {
      // Trusted peers that are not currently discovered are skipped and keep any cache entry they
      // already had.
      val d = online[tp.agentId] ?: continue
      // 用在线发现的 host:port 覆盖持久化地址。
      val peer = tp.copy(host = d.host, tcpPort = d.tcpPort)
      val resp = try {
        val client = ProtoClient(peer.host, peer.tcpPort, config.network.agentId, config.network.agentName, peer.token)
        val (welcome, r) = client.call(ListMonitors(config.network.agentId))
        // An unauthed welcome counts as failure, and so does any exception below.
        if (welcome.authed) r else null
      } catch (e: Exception) {
        null
      }
      // A successful list refreshes both the result and the cache. Any other outcome removes the
      // peer's cache entry.
      if (resp is MonitorList) {
        out[tp.agentId] = resp.monitors
        remoteCache[tp.agentId] = RemoteMonitors(peer, resp.monitors, System.currentTimeMillis())
      } else {
        remoteCache.remove(tp.agentId)
      }
    }
    return out
  }

  // 推送结果：成功台数 + 详情（失败时带原因）。
  data class PushResult(val delivered: Int, val detail: String)

  // 把剪贴板元数据推给所有已配对设备，返回成功送达的设备数。
  fun pushClipMeta(meta: ClipMeta): Int {
    /**
     * Counts peers, not addresses. Each peer contributes at most 1 because the loop breaks at its
     * first address that succeeds.
     */
    if (!running) return 0
    val online = lanNode.discoveredPeers().associateBy { it.agentId }
    var sent = 0
    for (tp in config.network.trustedPeers) {
      val d = online[tp.agentId]
      val targets = buildList {
        if (d != null) add(d.host to d.tcpPort)
        if (tp.host.isNotBlank() && tp.tcpPort > 0) add(tp.host to tp.tcpPort)
      }.distinct()
      for ((h, p) in targets) {
        val ok = try {
          val client = ProtoClient(h, p, config.network.agentId, config.network.agentName, tp.token)
          val (welcome, resp) = client.call(meta)
          welcome.authed && resp != null
        } catch (e: Exception) {
          false
        }
        if (ok) { sent++; break }
      }
    }
    return sent
  }

  // 远机剪贴板的「拉取」：整块请求对端当前剪贴板（流式），组装成可写入本机剪贴板的内容。失败返回 null 并记日志。
  fun fetchClipboard(peerQuery: String, progress: (done: Long, total: Long) -> Unit): ClipPayload? {
    if (!running) return null
    val peer = peerForMatch(peerQuery) ?: peerFor(peerQuery) ?: return null
    val online = lanNode.discoveredPeers().associateBy { it.agentId }
    val d = online[peer.agentId]
    val targets = buildList {
      if (d != null) add(d.host to d.tcpPort)
      if (peer.host.isNotBlank() && peer.tcpPort > 0) add(peer.host to peer.tcpPort)
    }.distinct()
    var lastErr: String? = null
    for ((h, p) in targets) {
      try {
        val buf = ByteArrayOutputStream()
        val client = ProtoClient(h, p, config.network.agentId, config.network.agentName, peer.token)
        // Each chunk is Base64-decoded into buf. progress gets the running byte count and the
        // total the chunk declares.
        val end = client.streamFetch(
          ClipFetch(config.network.agentId, "", System.currentTimeMillis()),
        ) { chunk ->
          val bytes = Base64.getDecoder().decode(chunk.dataB64)
          buf.write(bytes)
          progress(buf.size().toLong(), chunk.totalBytes)
        }
        // A missing or failed end record moves on to the next address and keeps its reason for the
        // log line below.
        if (end == null) { lastErr = "对端未响应/未鉴权"; continue }
        if (!end.ok) { lastErr = end.error; continue }
        val data = buf.toByteArray()
        // Text bytes are decoded as UTF-8, while file and image data are re-encoded to Base64. An
        // unrecognised kind returns null at once, without trying the other address.
        return when (end.kind) {
          "file" -> ClipPayload.Files(
            dataB64 = Base64.getEncoder().encodeToString(data), names = emptyList(), displayName = end.name,
          )
          "text" -> ClipPayload.Text(String(data, Charsets.UTF_8))
          "image" -> ClipPayload.Image(
            dataB64 = Base64.getEncoder().encodeToString(data), width = 0, height = 0, name = end.name,
          )
          else -> null
        }
      } catch (e: Exception) { lastErr = "连接失败（${e.message}）" }
    }
    System.err.println("[clipboard] 拉取远端剪贴板失败：$lastErr")
    return null
  }

  /** 主动推送剪贴板内容给所有已配对 Agent。 */
  fun pushClipboard(payload: ClipPayload): PushResult {
    if (!running) return PushResult(0, "网络未启动")
    val online = lanNode.discoveredPeers().associateBy { it.agentId }
    val peers = config.network.trustedPeers
    // With no trusted peers, it returns 0 and an explanatory detail without opening any
    // connection.
    if (peers.isEmpty()) return PushResult(0, "未配对设备（设置 → 网络协调 中配对对端后再同步）")
    var delivered = 0
    val failures = ArrayList<String>()
    for (tp in peers) {
      val d = online[tp.agentId]
      // 在线发现地址优先，失败再退持久化 host:port。
      val targets = buildList {
        if (d != null) add(d.host to d.tcpPort)
        if (tp.host.isNotBlank() && tp.tcpPort > 0) add(tp.host to tp.tcpPort)
      }.distinct()
      var ok = false
      var why: String? = null
      for ((h, p) in targets) {
        try {
          // 文本用 ClipboardPush；文件/图片用 ClipBlobPush。
          val msg = when (payload) {
            is ClipPayload.Text ->
              ClipboardPush(fromAgentId = config.network.agentId, text = payload.text, ts = System.currentTimeMillis())
            is ClipPayload.Files ->
              ClipBlobPush(fromAgentId = config.network.agentId, kind = "file", name = payload.displayName,
                fileCount = payload.names.size, dataB64 = payload.dataB64,
                ts = System.currentTimeMillis())
            is ClipPayload.Image ->
              ClipBlobPush(fromAgentId = config.network.agentId, kind = "image", name = payload.name,
                mime = "image/png", dataB64 = payload.dataB64,
                ts = System.currentTimeMillis())
          }
          val client = ProtoClient(h, p, config.network.agentId, config.network.agentName, tp.token)
          val (welcome, resp) = client.call(msg)
          when {
            !welcome.authed -> why = "对端拒绝连接（令牌失效，请在两端重新配对）"
            resp is ClipboardResult ->
              if (resp.ok) ok = true
              else why = "对端未写入剪贴板（${resp.error ?: "未知"}，多半是对端未开启剪贴板同步）"
            else -> why = "对端响应异常"
          }
          // Any reply ends the address loop, even a rejection. The persisted address is tried only
          // when the discovered one threw.
          break
        } catch (e: Exception) {
          why = "连接失败（${e.message}）"
        }
      }
      // Each failed peer adds its name and reason, with a fallback reason when none was set.
      if (ok) delivered++ else failures += "${tp.name}：${why ?: "未知"}"
    }
    // 全部失败时记 stderr。
    val detail = if (delivered > 0) {
      // With delivered = 2 and one failure, detail reports 2 delivered plus a suffix giving the
      // failure count and that peer's reason. With 0 delivered, detail holds only the joined
      // failure reasons.
      val tail = if (failures.isNotEmpty()) "（${failures.size} 台失败：${failures.joinToString("；")}）" else ""
      "已送达 $delivered 台$tail"
    } else failures.joinToString("；")
    if (delivered == 0) System.err.println("[clipboard] 剪贴板推送失败：$detail")
    return PushResult(delivered, detail)
  }

  // mapValues builds a new map, so later cache updates do not change a map already returned.
  fun cachedRemoteMonitors(): Map<String, List<Monitor>> =
    remoteCache.mapValues { it.value.monitors }

  /**
   * 把输入事件流推送给已配对且在线的目标 Agent。
   * 返回 true 表示对端返回 ok。
   */
  fun pushInputEvents(targetAgentId: String, events: List<InputPayload>): Boolean {
    // An empty event list returns false without a network call.
    if (!running || events.isEmpty()) return false
    val peer = peerForMatch(targetAgentId) ?: return false
    val online = lanNode.discoveredPeers().associateBy { it.agentId }
    // The target must be discovered right now; a persisted address alone is not used for input
    // events.
    val d = online[peer.agentId] ?: return false
    val resolved = peer.copy(host = d.host, tcpPort = d.tcpPort)
    return try {
      val client = ProtoClient(resolved.host, resolved.tcpPort, config.network.agentId, config.network.agentName, resolved.token)
      val push = InputEventPush(config.network.agentId, System.currentTimeMillis(), events)
      val (welcome, resp) = client.call(push)
      welcome.authed && resp is InputResult && resp.ok
    } catch (e: Exception) {
      false
    }
  }

  /** 把全套设置同步给所有已配对对端（在线时用发现地址），返回成功数。 */
  fun pushSettings(settings: SharedSettings): Int {
    // A blank fromAgentId is refused here before any peer is contacted.
    if (!running || settings.fromAgentId.isBlank()) return 0
    var delivered = 0
    val online = lanNode.discoveredPeers().associateBy { it.agentId }
    for (tp in config.network.trustedPeers) {
      val d = online[tp.agentId]
      // Each peer uses its discovered address when online and its persisted one otherwise.
      val host = d?.host ?: tp.host
      val port = d?.tcpPort ?: tp.tcpPort
      val peer = tp.copy(host = host, tcpPort = port)
      if (pushSettingsTo(peer, settings)) delivered++
    }
    return delivered
  }

  // There is no running check here, so pairWith can push settings while discovery is stopped.
  // Success requires both an authed welcome and an ack with applied = true.
  fun pushSettingsTo(peer: TrustedPeer, settings: SharedSettings): Boolean {
    if (settings.fromAgentId.isBlank()) return false
    return try {
      val client = ProtoClient(peer.host, peer.tcpPort, config.network.agentId, config.network.agentName, peer.token)
      val push = SettingsPush(settings)
      val (welcome, resp) = client.call(push)
      welcome.authed && resp is SettingsAck && resp.applied
    } catch (e: Exception) {
      false
    }
  }

  // ---- 辅助 ----

  private fun localHostAddress(): String = try {
    // Any lookup failure or null address yields the loopback address, which pairWith sends as this
    // agent's host.
    InetAddress.getLocalHost().hostAddress ?: "127.0.0.1"
  } catch (e: Exception) {
    "127.0.0.1"
  }
}
