/*
 * Runs UDP peer discovery on the local network. start binds a blocking receive channel on the
 * discovery port, or carries on send-only if binding fails. It then starts a daemon thread that
 * turns incoming beacon JSON into entries in peers, and schedules sendBeacon on a single daemon
 * scheduler thread. Beacons go out through a lazily created broadcast channel, falling back to the
 * bound channel. stop cancels the beacon task, closes both channels and clears peers, but keeps
 * the scheduler alive so start can run again.
 */
package com.sollevio.core.net

import com.sollevio.core.NetworkConfig
import com.sollevio.core.detectLocalHost
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.StandardSocketOptions
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json

/**
 * 局域网节点：
 *  - 在 [NetworkConfig.discoveryPort] 上绑定 UDP 通道，接收其他 agent 的 beacon；
 *  - 每 [BEACON_INTERVAL_MS] 向各网卡广播地址及 255.255.255.255 发送自身 beacon，目标端口为本机发现端口
 *    加上环境变量 `SS_DISCOVERY_PORTS`（逗号分隔）中的额外端口；
 *  - 维护发现到的对端列表（超过 [PEER_TIMEOUT_MS] 未刷新则淘汰）。
 *
 * 注意事项：
 *  - SO_REUSEPORT 必须在 bind() 之前设置，且部分平台不支持。
 *  - receive() 是阻塞调用，因此接收通道保持为阻塞模式。
 */
class LanNode(private val config: NetworkConfig) {

    /** beacon 发送的全部目标端口：自身端口 + `SS_DISCOVERY_PORTS` 指定的额外端口（去重）。 */
    private val broadcastPorts: List<Int> = (
        listOf(config.discoveryPort) +
            (System.getenv("SS_DISCOVERY_PORTS")?.split(",")?.mapNotNull { it.trim().toIntOrNull() } ?: emptyList())
        ).distinct()

    /**
     * Keyed by agentId, so each new beacon from the same agent replaces its entry and refreshes
     * lastSeenEpochMs. The receiver thread writes here while discoveredPeers callers read and
     * prune.
     */
    private val peers = ConcurrentHashMap<String, DiscoveredPeer>()
    /**
     * Ignoring unknown keys lets beacons that carry extra fields still decode.
     */
    private val beaconJson = Json { ignoreUnknownKeys = true }

    /**
     * Null when binding failed or after stop; receiveLoop exits as soon as it reads null here.
     */
    @Volatile private var channel: DatagramChannel? = null
    /**
     * Created on the beacon thread by ensureSender and reused on every tick until stop closes it.
     */
    @Volatile private var sender: DatagramChannel? = null
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "lan-beacon").apply { isDaemon = true }
    }
    /** 当前这轮的周期 beacon；stop 只取消它，调度线程留着给下次 start 用。 */
    @Volatile private var beacons: ScheduledFuture<*>? = null
    @Volatile private var receiver: Thread? = null
    @Volatile var running: Boolean = false
        private set

    fun start() {
        // A second start while running is a no-op, so a second receive thread or beacon schedule
        // is never created.
        if (running) return
        running = true

        // 1) 在通配地址上绑定发现端口。SO_REUSEPORT 必须在 bind() 之前设置，不支持时忽略；
        //    绑定失败则降级为仅发送 beacon。
        var opened: DatagramChannel? = null
        try {
            val ch = DatagramChannel.open().also { opened = it }
            // Wrapped in its own try so that platforms without SO_REUSEPORT still reach bind, just
            // without port sharing.
            try { ch.setOption(StandardSocketOptions.SO_REUSEPORT, true) } catch (_: Exception) { /* 不支持，回退 */ }
            ch.setOption(StandardSocketOptions.SO_BROADCAST, true)
            ch.bind(InetSocketAddress(config.discoveryPort))
            ch.configureBlocking(true)
            channel = ch
        } catch (e: Exception) {
            System.err.println("SolleVio: UDP ${config.discoveryPort} 绑定失败，降级为仅广播（收不到对端 beacon）: ${e.message}")
            // 已打开却没绑上的通道关掉，免得漏一个 socket
            try { opened?.close() } catch (_: Exception) {}
            channel = null
        }

        // Started even when binding failed; in that case the loop reads a null channel and ends at
        // once.
        val thread = Thread({ receiveLoop() }, "lan-recv")
        thread.isDaemon = true
        thread.start()
        receiver = thread

        // 2) 周期性发送 beacon。
        beacons = scheduler.scheduleWithFixedDelay({ sendBeacon() }, 0L, BEACON_INTERVAL_MS, TimeUnit.MILLISECONDS)
    }

    fun stop() {
        running = false
        beacons?.cancel(true)
        // Interrupting the thread or closing the channel aborts a blocked receive with an
        // exception, which receiveLoop catches before exiting because running is now false.
        receiver?.interrupt()
        try { channel?.close() } catch (_: Exception) {}
        try { sender?.close() } catch (_: Exception) {}
        channel = null; sender = null
        // Cleared so that peers from before stop do not show up after a later start.
        peers.clear()
    }

    /** 快照并清除已过期的发现记录。 */
    fun discoveredPeers(): List<DiscoveredPeer> {
        val now = System.currentTimeMillis()
        // Example: a peer last seen at 10000 ms is kept at 16500 (a difference of exactly 6500)
        // and removed at 16501.
        peers.entries.removeAll { now - it.value.lastSeenEpochMs > PEER_TIMEOUT_MS }
        return peers.values.sortedBy { it.name }
    }

    // ---- 发送：支持 SO_BROADCAST 的独立通道 ----

    private fun ensureSender(): DatagramChannel? {
        sender?.let { return it }
        // Returns null if the channel cannot be opened, so sendBeacon falls back to the bound
        // channel.
        return try {
            val s = DatagramChannel.open()
            try { s.setOption(StandardSocketOptions.SO_BROADCAST, true) } catch (_: Exception) {}
            sender = s; s
        } catch (e: Exception) { null }
    }

    /** 所有目标端口的每网卡广播地址（跳过 loopback） + 受限广播地址。 */
    private fun broadcastTargets(): List<InetSocketAddress> {
        val result = mutableListOf<InetSocketAddress>()
        val seen = mutableSetOf<String>()
        for (port in broadcastPorts) {
            try {
                // Interfaces are re-enumerated on every tick and for each port, so broadcast
                // addresses of interfaces that come up later are picked up.
                for (iface in NetworkInterface.getNetworkInterfaces()) {
                    if (!iface.isUp || iface.isLoopback) continue
                    for (ia in iface.interfaceAddresses) {
                        val b = ia.broadcast ?: continue
                        if (b is Inet4Address) {
                            val key = "${b.hostAddress}:$port"
                            // The seen set means interfaces that share one broadcast address yield
                            // a single target per port.
                            if (seen.add(key)) result += InetSocketAddress(b, port)
                        }
                    }
                }
            } catch (_: Exception) {}
            try {
                val lim = InetAddress.getByName(BROADCAST)
                val key = "${lim.hostAddress}:$port"
                if (seen.add(key)) result += InetSocketAddress(lim, port)
            } catch (_: Exception) {}
        }
        return result
    }

    private fun sendBeacon() {
        // 优先使用独立的发送通道；无法创建时回落到绑定的通道。
        val ch = ensureSender() ?: channel ?: return
        try {
            // The payload is one JSON line ending in a newline, which the receiver trims off; it
            // is rebuilt on every tick.
            val payload = (beaconJson.encodeToString(Beacon.serializer(), Beacon(
                agentId = config.agentId, name = config.agentName, tcpPort = config.tcpPort,
                os = detectLocalHost().os)) + "\n").toByteArray(Charsets.UTF_8)
            for (target in broadcastTargets()) {
                // A per-target try keeps one failing address from blocking the remaining targets.
                try { ch.send(ByteBuffer.wrap(payload), target) } catch (_: Exception) {}
            }
        } catch (_: Exception) { /* ignore beacon errors */ }
    }

    // ---- 接收：阻塞读，收集 beacon ----

    private fun receiveLoop() {
        // Datagrams longer than 2048 bytes are cut to fit the buffer; the truncated JSON then
        // fails to decode and is skipped.
        val buf = ByteBuffer.allocate(2048)
        while (running) {
            val ch = channel ?: break
            try {
                buf.clear()
                // The peer host comes from this source address, not from the beacon contents.
                val src = ch.receive(buf) as? InetSocketAddress ?: continue
                val line = String(buf.array(), 0, buf.position(), Charsets.UTF_8).trim()
                if (line.isEmpty()) continue
                // Malformed JSON throws here; the catch below skips that datagram and keeps
                // looping.
                val beacon = beaconJson.decodeFromString(Beacon.serializer(), line)
                // 只接收本应用的 beacon，且不发现自身。
                if (beacon.app != "sollevio" || beacon.agentId == config.agentId) continue
                peers[beacon.agentId] = DiscoveredPeer(
                    agentId = beacon.agentId, name = beacon.name,
                    host = src.address.hostAddress ?: src.hostString,
                    tcpPort = beacon.tcpPort, os = beacon.os,
                    lastSeenEpochMs = System.currentTimeMillis(),
                )
            } catch (_: Exception) {
                if (!running) break
                // 否则：瞬时错误——继续循环。
            }
        }
    }

    companion object {
        const val BEACON_INTERVAL_MS = 2_000L
        /**
         * At a 2000 ms delay, 6500 ms lets a peer miss about three beacons in a row before it is
         * pruned.
         */
        const val PEER_TIMEOUT_MS = 6_500L

        private const val BROADCAST = "255.255.255.255"
    }
}
