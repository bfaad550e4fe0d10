/*
 * Serves a TCP port where each connection exchanges one Proto message per UTF-8 line. start binds
 * the socket and spawns an accept thread, which hands every socket to a pooled daemon thread
 * running handle. A connection starts unauthenticated: a Hello with a matching trusted-peer token,
 * or a PairRequest with the right pairing code, sets its peer id. Only after that are monitor,
 * settings, clipboard and input requests passed on to DdcController, SettingsSync, ClipboardSync
 * or InputSync. Pairing, settings merges and input records update the shared config under the
 * instance lock, save it through ConfigStore and report it via onConfigChanged.
 */
package com.sollevio.core.net

import com.sollevio.core.AppConfig
import com.sollevio.core.ClipCodec
import com.sollevio.core.ClipOffer
import com.sollevio.core.ClipboardSync
import com.sollevio.core.ConfigStore
import com.sollevio.core.DdcController
import com.sollevio.core.InputSync
import com.sollevio.core.TrustedPeer
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors

/**
 * TCP 服务端 agent。
 * 接受来自控制端的连接，处理配对、鉴权，并把"列显示器/读写输入源"的请求转给本机 DdcController。
 * 不依赖任何 GUI，每个连接由守护线程池中的线程处理。
 */
class NetworkAgent(
    private var config: AppConfig,
    private val controller: DdcController,
    private val store: ConfigStore,
    /** 配置变更（配对、接收设置、记录输入源）后回调；在连接线程上调用，UI 侧自行切回 */
    private val onConfigChanged: (AppConfig) -> Unit = {},
    /** 剪贴板同步（可空：为空时剪贴板请求回报失败）*/
    private val clipboard: ClipboardSync? = null,
    /** 键鼠联动（可空：为空时收到 InputEventPush 不应用）*/
    private val inputSync: InputSync? = null
) {
    // Error codes sent back to the peer as the error text of ErrorMsg or PairResponse.
    companion object {
        private const val PAIR_CODE_WRONG = "pair_code_wrong"
        private const val AUTH_REQUIRED = "auth_required"
        private const val PAIR_LOCKED = "pair_locked"
        /** 配对码连续输错这么多次后锁定配对，防止穷举 6 位配对码 */
        private const val PAIR_MAX_FAILURES = 5
        /**
         * Length of the pairing lock: if the fifth wrong code arrives at time t, every pairing
         * attempt, correct or not, is refused until t + 60 000 ms.
         */
        private const val PAIR_LOCK_MS = 60_000L
    }

    /** 配对码连续输错的次数（跨连接累计，配对成功清零）与锁定截止时间（ms）*/
    private var pairFailures = 0
    // Both values are read and written only inside checkPairingCode, which is synchronized, so all
    // concurrent connections share one failure count.
    private var pairLockedUntil = 0L

    // Threads are created as needed, one per live connection, and are marked daemon so open
    // connections do not keep the JVM alive.
    private val pool = Executors.newCachedThreadPool { Thread(it, "ds-agent-conn").apply { isDaemon = true } }

    /**
     * 设置合并时用于查询本机输入记录的时间戳（ms）。
     * 默认恒为 0。
     */
    var localInputRecordedAt: (String) -> Long = { 0L }

    // Volatile because stop writes it from a caller thread while the accept loop and every
    // connection loop poll it; only start and stop change it.
    @Volatile var running: Boolean = false
        private set

    /** 与全局设置同步（设置变更时调用），同 [NetworkCoordinator.syncConfig]。 */
    fun syncConfig(newConfig: AppConfig) {
        // Only the reference is replaced. Connections read config afresh for each message, so the
        // next request sees the new name, peers and pairing code, while the listening port stays
        // as it was bound.
        config = newConfig
    }

    // Set by start and cleared by stop; closing it is what unblocks accept in the acceptor thread.
    @Volatile private var server: ServerSocket? = null
    @Volatile private var acceptor: Thread? = null

    fun start() {
        // A second start while running returns at once, so at most one ServerSocket and one
        // acceptor exist at a time.
        if (running) return
        try {
            server = ServerSocket(config.network.tcpPort)
        } catch (e: Exception) {
            // If the port cannot be bound, the error is printed and running stays false, so the
            // agent stays idle and start can be called again.
            System.err.println("[agent] 无法监听 ${config.network.tcpPort}: ${e.message}")
            return
        }
        running = true
        acceptor = Thread(::acceptLoop, "ds-agent-accept").apply { isDaemon = true; start() }
    }

    /** 停止监听并关闭 ServerSocket */
    fun stop() {
        // running is cleared before the close, so the accept loop can tell a close-induced accept
        // exception from a transient one. Connection threads stop at their next loop check or
        // failed read.
        running = false
        try { server?.close() } catch (_: Exception) {}
        server = null
    }

    // Runs on the acceptor thread until stop; it only accepts and hands off sockets, so a slow
    // connection cannot delay new ones.
    private fun acceptLoop() {
        while (running) {
            val sock = try {
                // A null server means stop already ran, so the loop ends.
                server?.accept() ?: return
            } catch (e: Exception) {
                // After stop, accept fails on the closed socket and running is false, so the
                // thread exits; any other accept error while running is skipped.
                if (running) continue else return
            }
            pool.execute { handle(sock) }
        }
    }

    // Reads one message per line until end of stream, stop, or a read error. authedAgentId lives
    // per connection, so each socket must authenticate itself with Hello or PairRequest before any
    // guarded request is served.
    private fun handle(sock: Socket) {
        try {
            sock.use { s ->
                s.soTimeout = 15_000
                // Given the 15 s timeout above, a connection idle that long makes readLine throw,
                // which leaves the loop through the outer catch and closes the socket via use.
                val reader = BufferedReader(InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))
                val writer = BufferedWriter(OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8))
                var authedAgentId: String? = null

                while (running && !s.isClosed) {
                    val line = reader.readLine() ?: break
                    // An undecodable line gets bad_request and the connection stays open.
                    when (val msg = Proto.decode(line)) {
                        null -> send(writer, ErrorMsg("bad_request"))
                        is Hello -> {
                            // Each Hello re-evaluates the token, so a later Hello with a wrong
                            // token drops the connection back to unauthenticated; Welcome tells
                            // the peer which case applies.
                            authedAgentId = validateToken(msg.fromAgentId, msg.token)
                            send(writer, Welcome(authedAgentId != null, config.network.agentName))
                        }
                        is PairRequest -> {
                            // A null verdict means the code matched. The peer then gets a fresh
                            // random token and is stored, replacing any entry with the same
                            // agentId, and this connection counts as authenticated without a
                            // Hello.
                            val verdict = checkPairingCode(msg.code)
                            if (verdict == null) {
                                val token = UUID.randomUUID().toString()
                                addTrustedPeer(msg.fromAgentId, msg.fromName, msg.host, msg.tcpPort, token)
                                authedAgentId = msg.fromAgentId
                                send(writer, PairResponse(ok = true, token = token, agentName = config.network.agentName))
                            } else {
                                send(writer, PairResponse(ok = false, error = verdict, agentName = config.network.agentName))
                            }
                        }
                        is ListMonitors -> {
                            // Every request below repeats this guard; continue moves on to the
                            // next line, so the connection stays open for a later Hello or
                            // PairRequest.
                            if (authedAgentId == null) { send(writer, ErrorMsg(AUTH_REQUIRED)); continue }
                            val list = controller.listMonitors()
                            send(writer, MonitorList(list, config.network.agentName))
                        }
                        is GetInput -> {
                            if (authedAgentId == null) { send(writer, ErrorMsg(AUTH_REQUIRED)); continue }
                            val code = controller.getInputSource(msg.monitorId)
                            send(writer, InputValue(msg.monitorId, code))
                        }
                        is SetInput -> {
                            if (authedAgentId == null) { send(writer, ErrorMsg(AUTH_REQUIRED)); continue }
                            // The input code is remembered only when the controller reports
                            // success, so a failed switch leaves config untouched.
                            val ok = controller.setInputSource(msg.monitorId, msg.code)
                            // 远程切换成功后记入本机配置
                            if (ok) recordKnownInput(msg.monitorId, msg.code)
                            send(writer, SetResult(msg.monitorId, ok))
                        }
                        is CapsRequest -> {
                            if (authedAgentId == null) { send(writer, ErrorMsg(AUTH_REQUIRED)); continue }
                            send(writer, CapsResult(msg.monitorId, controller.readCapabilities(msg.monitorId)))
                        }
                        // 设置同步：合并对端推来的共享设置
                        is SettingsPush -> {
                            if (authedAgentId == null) { send(writer, ErrorMsg(AUTH_REQUIRED)); continue }
                            // The authenticated id is passed as the sender, not the id carried
                            // inside the message.
                            handleSettingsPush(msg.settings, authedAgentId, writer)
                        }
                        // 剪贴板同步：只记下发送方摘要，不主动拉取
                        is ClipMeta -> {
                            if (authedAgentId == null) { send(writer, ErrorMsg(AUTH_REQUIRED)); continue }
                            // With no ClipboardSync the metadata is dropped, but the reply is
                            // still ok=true.
                            clipboard?.noteRemoteMeta(msg.fromAgentId, msg)
                            send(writer, ClipboardResult(ok = true))
                        }
                        // 拉取本机剪贴板内容（流式分块回传）
                        is ClipFetch -> {
                            if (authedAgentId == null) { send(writer, ErrorMsg(AUTH_REQUIRED)); continue }
                            // A null offer covers both a missing ClipboardSync and nothing to
                            // offer; in either case the peer gets a single failed ClipEnd.
                            val offer = clipboard?.offer()
                            if (offer == null) {
                                send(writer, ClipEnd(ok = false, error = "no_offer"))
                            } else try {
                                // Each branch ends with exactly one ClipEnd. Text and PNG bytes
                                // are streamed from memory, while files are first zipped to a
                                // temporary file and streamed from disk.
                                when (offer) {
                                    is ClipOffer.Text -> streamBytes(writer, "text", "text", offer.text.toByteArray(StandardCharsets.UTF_8))
                                    is ClipOffer.Image -> {
                                        val png = ClipCodec.pngBytes(offer.image)
                                        if (png == null) send(writer, ClipEnd(ok = false, error = "png_encode_fail", kind = "image", name = offer.name))
                                        else streamBytes(writer, "image", offer.name, png)
                                    }
                                    is ClipOffer.Files -> {
                                        // The temporary zip is deleted in the finally below
                                        // whether streaming completes or throws.
                                        val tmp = ClipCodec.zipToTemp(offer.files)
                                        if (tmp == null) send(writer, ClipEnd(ok = false, error = "zip_fail", kind = "file", name = offer.displayName))
                                        else try {
                                            streamFile(writer, "file", offer.displayName, tmp)
                                        } finally { try { tmp.delete() } catch (_: Exception) {} }
                                    }
                                }
                            } catch (e: Exception) {
                                // If encoding or streaming throws part way, the peer may already
                                // hold some ClipChunk lines; this ClipEnd with ok=false closes the
                                // transfer.
                                try { send(writer, ClipEnd(ok = false, error = e.message)) } catch (_: Exception) {}
                            }
                        }
                        // 远程推送文字剪贴板：仅已鉴权的可信 peer 可写本机剪贴板
                        is ClipboardPush -> {
                            if (authedAgentId == null) { send(writer, ErrorMsg(AUTH_REQUIRED)); continue }
                            // The name falls back to the raw agentId when config holds no peer
                            // entry with that id.
                            val peerName = config.network.trustedPeers.firstOrNull { it.agentId == authedAgentId }?.name
                                ?: authedAgentId
                            val applied = clipboard?.applyRemoteText(msg.text, peerName) ?: false
                            send(writer, ClipboardResult(ok = applied, error = if (applied) null else "clipboard_unavailable"))
                        }
                        // 远程推送文件/图片：仅已鉴权的可信 peer，未知类型拒绝
                        is ClipBlobPush -> {
                            if (authedAgentId == null) { send(writer, ErrorMsg(AUTH_REQUIRED)); continue }
                            val peerName = config.network.trustedPeers.firstOrNull { it.agentId == authedAgentId }?.name
                                ?: authedAgentId
                            // Any kind other than file or image, or a missing ClipboardSync,
                            // yields ok=false with clipboard_blob_unsupported.
                            val applied = when (msg.kind) {
                                "file" -> clipboard?.applyRemoteFiles(msg.dataB64, msg.name, peerName) ?: false
                                "image" -> clipboard?.applyRemoteImage(msg.dataB64, msg.name, peerName) ?: false
                                else -> false
                            }
                            send(writer, ClipboardResult(ok = applied, error = if (applied) null else "clipboard_blob_unsupported"))
                        }
                        // 键鼠联动：把已鉴权 peer 发来的事件交给 InputSync 应用
                        is InputEventPush -> {
                            if (authedAgentId == null) { send(writer, ErrorMsg(AUTH_REQUIRED)); continue }
                            val peer = config.network.trustedPeers.firstOrNull { it.agentId == authedAgentId }
                            val peerName = peer?.name ?: authedAgentId
                            // A missing InputSync reports input_unavailable, and so does
                            // applyRemote returning false.
                            val applied = inputSync?.applyRemote(msg.events, peerName) ?: false
                            send(writer, InputResult(ok = applied, error = if (applied) null else "input_unavailable"))
                        }
                        else -> send(writer, ErrorMsg("unsupported"))
                    }
                }
            }
        } catch (_: Exception) {
            // 连接异常断开，忽略
        }
    }

    /**
     * 接收对端设置：与本机最新 config 合并后持久化。
     *
     * 不主动推回；只有合并结果真正变了（changed=true）才落盘并触发 onConfigChanged。
     * 是否接受由 SettingsSync 按来源和 ts 判断。
     */
    @Synchronized
    private fun handleSettingsPush(incoming: SharedSettings, from: String, writer: BufferedWriter) {
        // 以鉴权得到的 agentId 作为来源，防伪造
        val s = if (incoming.fromAgentId == from) incoming else incoming.copy(fromAgentId = from)
        // The sender id has already been forced to the authenticated one, so SettingsSync judges
        // and marks the push under the connection's real peer.
        if (!SettingsSync.shouldAccept(s)) {
            // 不接受 → 回 accepted=false
            send(writer, SettingsAck(false, s.ts))
            return
        }
        // The ts is marked as soon as the push is accepted, before the config is loaded, so it
        // stays marked even if the load or save below fails.
        SettingsSync.mark(s.fromAgentId, s.ts)
        try {
            // The merge starts from the stored config rather than the in-memory one and passes
            // localInputRecordedAt, which by default returns 0 for every argument.
            val loaded = store.load()
            val (merged, changed) = loaded.mergeShared(
                s, localInputRecordedAt
            )
            if (changed) {
                config = merged
                store.save(config)
                onConfigChanged(config)
            }
            // accepted=true is sent whenever the merge ran, even if nothing changed.
            send(writer, SettingsAck(true, s.ts))
        } catch (_: Exception) {
            // 读取/落盘失败也回 false
            send(writer, SettingsAck(false, s.ts))
        }
    }

    /** 在后台线程把本机当前设置推给对端 */
    private fun pushSettingsBack(host: String, tcpPort: Int, token: String) {
        // A blank host, a non-positive port or a blank token means there is nothing to call, so no
        // thread is started.
        if (host.isBlank() || tcpPort <= 0 || token.isBlank()) return
        Thread({
            try {
                // addTrustedPeer starts this thread before the PairResponse is written, so the 800
                // ms pause normally lets that response reach the peer first.
                Thread.sleep(800)
                val cur = store.load() // 重新读取最新配置
                val client = ProtoClient(host, tcpPort, cur.network.agentId,
                    cur.network.agentName, token)
                // The reply and any error are ignored, and a failed push is not retried.
                client.call(SettingsPush(cur.toShared(cur.network.agentId)))
            } catch (_: Exception) {}
        }, "ds-settings-back").apply { isDaemon = true }.start()
    }

    // Write errors are swallowed, so a broken connection only surfaces at the next readLine. Each
    // message is flushed so the peer sees it at once.
    private fun send(writer: BufferedWriter, msg: Msg) {
        try {
            writer.write(Proto.encode(msg))
            writer.write("\n")
            writer.flush()
        } catch (_: Exception) {}
    }

    /** 流式把字节按 256KB 切块推给对端（base64 ClipChunk + 末尾 ClipEnd）*/
    private fun streamBytes(writer: BufferedWriter, kind: String, name: String, bytes: ByteArray) {
        val total = bytes.size.toLong()
        // Ceiling division: a payload of 2.5 chunk sizes gives 3 chunks, the last partly filled.
        // An empty payload counts as 1 but sends no ClipChunk, only the ClipEnd.
        val chunks = ((total + CLIP_CHUNK_BYTES - 1) / CLIP_CHUNK_BYTES).toInt().coerceAtLeast(1)
        var off = 0; var idx = 0
        while (off < bytes.size) {
            // end is clamped to the array size, so only the last part can be shorter than
            // CLIP_CHUNK_BYTES.
            val end = (off + CLIP_CHUNK_BYTES).coerceAtMost(bytes.size)
            val part = bytes.copyOfRange(off, end)
            send(writer, ClipChunk(idx, chunks, total, Base64.getEncoder().encodeToString(part)))
            off = end; idx++
        }
        send(writer, ClipEnd(ok = true, kind = kind, name = name))
    }

    /** 流式把本地临时文件按块推给对端（边读边发，不整文件读入内存）*/
    private fun streamFile(writer: BufferedWriter, kind: String, name: String, file: File) {
        val total = file.length()
        // The count comes from the file length before reading, using the same ceiling division as
        // streamBytes.
        val chunks = ((total + CLIP_CHUNK_BYTES - 1) / CLIP_CHUNK_BYTES).toInt().coerceAtLeast(1)
        var idx = 0
        val buf = ByteArray(CLIP_CHUNK_BYTES)
        FileInputStream(file).use { fis ->
            var n = fis.read(buf)
            while (n != -1) {
                // A full buffer is encoded as is, and a short read is copied so only the bytes
                // read are sent. Reusing buf works because each part is encoded before the next
                // read.
                val part = if (n == buf.size) buf else buf.copyOfRange(0, n)
                send(writer, ClipChunk(idx, chunks, total, Base64.getEncoder().encodeToString(part)))
                idx++
                n = fis.read(buf)
            }
        }
        send(writer, ClipEnd(ok = true, kind = kind, name = name))
    }

    /** 核对配对码：对则返回 null；错则记一次失败，连续错满 [PAIR_MAX_FAILURES] 次后 [PAIR_LOCK_MS] 内一律拒绝 */
    @Synchronized
    private fun checkPairingCode(code: String): String? {
        val now = System.currentTimeMillis()
        // While locked, every code, even the correct one, gets pair_locked, and the failure count
        // is left unchanged.
        if (now < pairLockedUntil) return PAIR_LOCKED
        if (code == config.network.pairingCode) { pairFailures = 0; return null }
        // The fifth consecutive wrong code resets the counter to 0 and locks for PAIR_LOCK_MS. A
        // correct code also resets it, so after a lock the count starts over.
        if (++pairFailures >= PAIR_MAX_FAILURES) { pairFailures = 0; pairLockedUntil = now + PAIR_LOCK_MS }
        return PAIR_CODE_WRONG
    }

    private fun validateToken(agentId: String, token: String?): String? {
        // A null or blank token never authenticates, even if a stored peer holds a blank token.
        if (token.isNullOrBlank()) return null
        val peer = config.network.trustedPeers.firstOrNull { it.agentId == agentId } ?: return null
        // Returns the agentId as the connection's identity, or null when the id is unknown or the
        // token differs.
        return if (peer.token == token) agentId else null
    }

    /** 把显示器已知输入源记入 config，有变化才落盘 */
    @Synchronized
    private fun recordKnownInput(monitorId: String, code: Int) {
        try {
            // Builds on the stored config, and saves and reports only when withKnownInput yields a
            // different value, so repeating the same code writes nothing.
            val current = store.load()
            val updated = current.withKnownInput(monitorId, code)
            if (updated != current) {
                config = updated
                store.save(config)
                onConfigChanged(config)
            }
        } catch (_: Exception) {
            // 写入失败不阻塞通信
        }
    }

    // Runs under the same lock as checkPairingCode, handleSettingsPush and recordKnownInput, so
    // their config updates do not interleave.
    @Synchronized
    private fun addTrustedPeer(agentId: String, name: String, host: String, tcpPort: Int, token: String) {
        val nc = config.network
        // A non-positive port from the request falls back to this agent's own listening port.
        val peer = TrustedPeer(
            agentId = agentId,
            name = name,
            host = host,
            tcpPort = if (tcpPort > 0) tcpPort else nc.tcpPort,
            token = token,
            lastSeenEpochMs = System.currentTimeMillis()
        )
        // Re-pairing an agentId removes its old entry and appends the new one with the new token,
        // so the list holds at most one entry per id.
        val updatedNet = nc.copy(trustedPeers = nc.trustedPeers.filterNot { it.agentId == agentId } + peer)
        // This builds on the in-memory config, then saves it and notifies listeners before the
        // settings push-back starts.
        config = config.copy(network = updatedNet)
        store.save(config)
        onConfigChanged(config)
        // 持久化后把本机当前设置推给对端
        pushSettingsBack(peer.host, peer.tcpPort, peer.token)
    }
}
