/*
 * Keeps the system clipboard in sync with trusted peers in both directions. A daemon thread polls
 * every 600 ms, and pollOnce compares each snapshot's signature with the startup baseline and with
 * the last read, last received and last sent signatures. A changed item is then either only
 * logged, announced as metadata for the peer to pull, or encoded and pushed on a single send
 * thread. Incoming text, files and images go through the applyRemote methods, which set the echo
 * signature before writing so that the next poll skips them. Each event goes into a 50-entry
 * in-memory log and, with its restorable content, into the persistent store that start() reloads
 * and copyAgain() reads; start() must run first because every clipboard write needs the handle it
 * obtains.
 */
package com.sollevio.core

import com.sollevio.core.net.ClipMeta
import com.sollevio.core.net.NetworkCoordinator
import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.awt.image.BufferedImage
import java.io.File
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.Executors

/**
 * 双向剪贴板同步。
 *
 * 发送:轮询本机系统剪贴板,变化且开关开启时,把文本(≤256KB)/文件/图片编码推给对端。
 * 接收:对端内容解码后回调到这里写入剪贴板;本地历史记录发出/收到双方。
 * 防回环:启动时静默把当前值记为基线,不立即回传;对端写入会记入接收去重,下一轮轮询跳过。
 *
 * 历史:内存记录保留 50 条(展示);同时把可恢复内容(文本原文/文件与图片 base64)交给持久历史仓库,
 * 重启后回灌,从而"重启后仍可再次复制"。
 */
class ClipboardSync(
    private val configProvider: () -> AppConfig,
    private val sender: (ClipPayload) -> NetworkCoordinator.PushResult,
    /** 按需拉取通道(可不传→只走主动推送)。 */
    private val coordinator: NetworkCoordinator? = null,
    /** 持久历史仓库。 */
    private val history: ClipHistoryStore = ClipHistoryStore(),
) {
    /**
     * Stays null until start() obtains the system clipboard; while null, readClip reports
     * unreadable and every write method returns false.
     */
    private var clipboard: Clipboard? = null

    /** 系统剪贴板是否可用。 */
    @Volatile var available = false
        /**
         * Set true only when start() obtains the clipboard, and false when obtaining it throws.
         */
        private set

    /**
     * Loop condition of the poll thread; start() returns early while it is true.
     */
    @Volatile var listening = false
        private set

    private var poller: Thread? = null
    /**
     * A single worker, so encoding and pushing run one at a time in submission order and the poll
     * thread never waits on the network.
     */
    private val sendPool = Executors.newSingleThreadExecutor { r ->
        Thread(r, "ds-clip-send").apply { isDaemon = true }
    }

    /**
     * Kept newest-first by addFirst; only addRecord trims it to MAX_RECORDS.
     */
    private val recordLog = ConcurrentLinkedDeque<ClipRecord>()

    // 近期发送签名 → 时间戳(避免重复发送/短期抖动)
    @Volatile private var lastSentSig: String? = null
    /**
     * Set only when a local change reaches the send stage, whether or not the push later succeeds.
     */
    @Volatile private var lastSentAt: Long = 0
    // 近期接收签名(防回环用)→ 时间戳;10 秒窗口内读到同一签名视为对端写入的回声
    @Volatile private var lastRecvSig: String? = null
    /**
     * Written by the applyRemote methods; together with lastRecvSig it drives the echo check in
     * pollOnce.
     */
    @Volatile private var lastRecvAt: Long = 0
    // 上一轮读到的剪贴板签名，用来检测用户是否又主动拷了东西
    @Volatile private var lastReadSig: String? = null

    /** 最近一次"本地复制"快照(供对端按需拉取);由轮询线程写,可多线程读。 */
    @Volatile private var localOfferContent: ClipContent? = null
    /**
     * Stays 0 until the first local copy, so any remote meta with a positive ts counts as newer in
     * pullAndApply.
     */
    @Volatile private var localOfferTs: Long = 0
    /**
     * Holds "none" until the first local copy, then "text", "file" or "image"; the same string
     * goes into the ClipMeta push.
     */
    @Volatile private var localOfferKind: String = "none"

    /** 各信任设备的剪贴板元数据缓存(agentId → meta)。 */
    private val remoteMeta = ConcurrentHashMap<String, ClipMeta>()

    /** 启动时已对真实剪贴板内容留过基线 — 防"刚启动就把旧内容当成新复制推出去"。 */
    @Volatile private var baselineEstablished = false

    /**
     * Repeated calls while listening do nothing; a failed clipboard lookup leaves listening false,
     * so a later call tries again.
     */
    fun start() {
        if (listening) return
        clipboard = try {
            // Throwable is caught because the toolkit can throw errors, not only exceptions, for
            // example in headless mode.
            Toolkit.getDefaultToolkit().systemClipboard.also { available = true }
        } catch (e: Throwable) {
            available = false
            System.err.println("[clipboard] 系统剪贴板不可用，剪贴板同步降级：${e.message}")
            return
        }
        // 启动建立基线：把现有内容的签名记住，之后只把"真正的变化"当成新复制
        val snap = readClip()
        // If the clipboard cannot be read now, the baseline is deferred: the first readable poll
        // records it instead of sending.
        baselineEstablished = snap.readable
        lastReadSig = if (snap.readable) snap.signature else null
        // Must be set before the thread starts, or its while loop would exit at once.
        listening = true

        // 回灌持久历史(重启后仍可再次复制)；stop 后再 start 时内存里已有记录，不再重复回灌
        if (recordLog.isEmpty()) history.all().asReversed().forEach { e ->
            recordLog.addFirst(ClipRecord(e.id, e.outgoing, e.peer, e.preview, e.bytes, e.ts, e.replayable))
        }

        val t = Thread({
            while (listening) {
                // Swallowing errors keeps a single bad poll from ending the loop.
                try { pollOnce() } catch (_: Exception) {}
                // stop() interrupts the thread, and the interrupt ends the loop during the sleep.
                try { Thread.sleep(POLL_INTERVAL_MS) } catch (_: InterruptedException) { break }
            }
        }, "ds-clip-poll")
        t.isDaemon = true
        t.start()
        poller = t
    }

    fun stop() {
        // Cleared first, so an interrupt that lands outside the sleep still ends the loop at its
        // next check. The clipboard handle is kept, so the receive methods keep working after
        // stop.
        listening = false
        poller?.interrupt()
        poller = null
    }

    private fun pollOnce() {
        // With sync off, lastReadSig is not updated, so anything copied meanwhile is sent on the
        // first poll after sync is turned back on.
        if (!configProvider().clipboardSync) return

        val cur = readClip()

        // 启动时剪贴板不可读则尚无基线：第一次可读时只记录签名，不发送。
        if (!cur.readable) return
        if (!baselineEstablished) {
            baselineEstablished = true
            lastReadSig = cur.signature
            return
        }

        // An unchanged signature means no new copy; this keeps the same content from being sent
        // every 600 ms.
        if (cur.signature == lastReadSig) return
        // Updated before the null-content check, so empty or unsupported content also becomes the
        // comparison point. An empty clipboard gives a null signature, which then matches itself
        // on later polls.
        lastReadSig = cur.signature
        if (cur.content == null) return

        // 防回环：本地刚写入的那条(±10 秒跨机延迟余量)不要立刻再推回去
        val now = System.currentTimeMillis()
        // A peer's text written at t=0 sets lastRecvSig, and the poll at 0.6 s sees the same
        // signature and returns. After that, the lastReadSig check alone keeps it from being sent.
        if (cur.signature == lastRecvSig && now - lastRecvAt < RECV_ECHO_WINDOW_MS) return
        // 文本 1 秒防抖(快速多次复制同一串时过滤噪声);文件/图片用 10 秒窗口
        val dedupWindow = if (cur.content is ClipContent.Text) SEND_DEDUP_WINDOW_MS else RECV_ECHO_WINDOW_MS
        // Example: A is sent, the clipboard is cleared (lastReadSig becomes null), and A is copied
        // again within 1 s. A differs from lastReadSig but equals lastSentSig, so it is dropped.
        if (cur.signature == lastSentSig && now - lastSentAt < dedupWindow) return

        // Set before any network work, so a failed push still blocks an identical resend inside
        // the window.
        lastSentSig = cur.signature; lastSentAt = now

        // 无论走"按需(只推 meta)"还是"立即推内容",先记录 offer 状态,供对端拉取最新一条。
        val offerContent = cur.content
        // readClip pairs non-null content with a non-null signature, so this guard never returns
        // here in practice.
        val contentHash = cur.signature ?: return
        // The offer is recorded even when the network is off or the push later fails, so the pull
        // side and lastLocalCopyTs always see the latest local copy.
        localOfferContent = offerContent
        localOfferTs = now
        localOfferKind = when (offerContent) {
            is ClipContent.Text -> "text"
            is ClipContent.Files -> "file"
            is ClipContent.Image -> "image"
        }

        val approxBytes = cur.byteLen()
        // Saturates at Int.MAX_VALUE for the Int byte field of the records.
        val bytesInt = approxBytes.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

        // 网络总开关关着则不上传,只记录本地历史。
        if (!configProvider().network.enabled) {
            val tag = cur.describe() + "（跨机控制未启用，设置 → 网络协调）"
            // With the network off, histFromContent zips files or encodes the image on the poll
            // thread, so the copy can still be restored later.
            val full = histFromContent(cur.content, true, "未发送", tag, bytesInt, now)
            addRecord(ClipRecord(full?.id ?: genId(), true, "未发送", tag, bytesInt, now, full?.replayable ?: false), full)
            return
        }

        if (configProvider().clipboardLazy) {
            // 按需模式:只推元数据,对端粘贴时再拉取内容
            val meta = ClipMeta(configProvider().network.agentId, localOfferKind, approxBytes,
                if (cur.content is ClipContent.Text) cur.content.text.length else 0,
                if (cur.content is ClipContent.Files) cur.content.files.size else 0,
                contentHash, now)
            // A null coordinator makes this a no-op, and push errors are dropped; the local record
            // below is added either way.
            sendPool.execute { try { coordinator?.pushClipMeta(meta) } catch (_: Exception) {} }
            val tag = cur.describe()
            val full = histFromContent(cur.content, true, "按需同步", tag, bytesInt, now)
            // The history entry's peer is the short "按需同步" label, while the in-memory record shows
            // the longer one.
            addRecord(ClipRecord(full?.id ?: genId(), true, "按需同步（对端粘贴时发送）", tag, bytesInt, now, full?.replayable ?: false), full)
            return
        }

        // 立即推送
        sendPool.execute {
            try {
                // cur is captured, so encoding works on this poll's snapshot even if later polls
                // change the clipboard.
                val enc = encode(cur)
                // A null payload means the size limit was exceeded or the image could not be
                // encoded. It is logged as skipped and not replayable, with the encoded size.
                val payload = enc.first ?: run {
                    addRecord(ClipRecord(genId(), true, "未发送", "内容超过 32MB，已跳过", enc.second, System.currentTimeMillis(), false))
                    return@execute
                }
                val result = sender(payload)
                // The push result's detail string becomes the peer label in the log and history.
                val peer = result.detail
                val bytes = enc.second
                val preview = enc.third
                val ts = System.currentTimeMillis()
                val full = histFromPayload(payload, peer, preview, bytes, ts)
                addRecord(ClipRecord(full.id, true, peer, preview, bytes, ts, full.replayable), full)
            } catch (e: Exception) {
                // The failure record carries 0 bytes and no history entry.
                addRecord(ClipRecord(genId(), true, "发送失败", e.message ?: "编码或推送异常", 0, System.currentTimeMillis(), false))
            }
        }
    }

    /** 把一帧当前剪贴板内容编码成可推送 payload;返回 (payload?, 字节数, 预览描述)。 */
    private fun encode(snap: ClipSnapshot): Triple<ClipPayload?, Int, String> {
        return when (val c = snap.content) {
            is ClipContent.Text -> {
                val bytes = c.text.toByteArray(Charsets.UTF_8).size
                if (bytes > MAX_TEXT_BYTES) Triple(null, bytes, preview(c.text))
                else Triple(ClipPayload.Text(c.text), bytes, preview(c.text))
            }
            is ClipContent.Files -> {
                val zip = ClipCodec.zipFiles(c.files); val sz = zip.size
                if (sz > MAX_FILE_BYTES) Triple(null, sz, "文件包 ${c.files.size} 个文件")
                else {
                    val names = c.files.map { it.name }
                    val b64 = Base64.getEncoder().encodeToString(zip)
                    // The display name is the single file's name, or "N 个文件" for several files.
                    Triple(ClipPayload.Files(b64, names, if (names.size == 1) names[0] else "${names.size} 个文件"),
                        sz, "文件：${if (names.size == 1) names[0] else "${names.size} 个文件"}")
                }
            }
            is ClipContent.Image -> {
                val png = ClipCodec.pngBytes(c.image)
                    ?: return Triple(null, 0, "图片编码失败")
                val sz = png.size
                if (sz > MAX_FILE_BYTES) Triple(null, sz, "图片 ${c.image.width}×${c.image.height}")
                else {
                    val b64 = Base64.getEncoder().encodeToString(png)
                    Triple(ClipPayload.Image(b64, c.name, c.image.width, c.image.height), sz,
                        "图片：${c.name}（${c.image.width}×${c.image.height}）")
                }
            }
            // Unreachable from pollOnce, which returns earlier on null content.
            null -> Triple(null, 0, "")
        }
    }

    /** 当前剪贴板文本;非文本或不可用返回 null。 */
    fun currentText(): String? = (readClip().content as? ClipContent.Text)?.text

    /** 读取完整剪贴板内容(含签名) — 不可用时 readable=false。 */
    private fun readClip(): ClipSnapshot {
        val cb = clipboard ?: return ClipSnapshot(false, null, null)
        val t: Transferable = try {
            cb.getContents(null)
        } catch (_: Exception) {
            return ClipSnapshot(false, null, null)
        } ?: return ClipSnapshot(true, null, null)

        return try {
            when {
                // 文件优先(复制文件时可能同时提供 text 表示)
                t.isDataFlavorSupported(DataFlavor.javaFileListFlavor) -> {
                    @Suppress("UNCHECKED_CAST")
                    val files = (t.getTransferData(DataFlavor.javaFileListFlavor) as? List<File>)
                        ?.filter { it.exists() } ?: emptyList()
                    if (files.isEmpty()) ClipSnapshot(true, null, null)
                    else ClipSnapshot(true, ClipContent.Files(files), ClipCodec.filesFingerprint(files))
                }
                t.isDataFlavorSupported(DataFlavor.imageFlavor) -> {
                    // Only BufferedImage data is used; any other image type gives null content.
                    val img = t.getTransferData(DataFlavor.imageFlavor) as? BufferedImage
                    if (img == null) ClipSnapshot(true, null, null)
                    else ClipSnapshot(true, ClipContent.Image(img, "clipboard-image.png"),
                        ClipCodec.imageFingerprint(img))
                }
                t.isDataFlavorSupported(DataFlavor.stringFlavor) -> {
                    val s = t.getTransferData(DataFlavor.stringFlavor) as? String
                    // For text, the signature is the string itself, which lets applyRemoteText
                    // store the raw text as lastRecvSig.
                    ClipSnapshot(true, s?.let { ClipContent.Text(it) }, s)
                }
                else -> ClipSnapshot(true, null, null)
            }
        } catch (_: UnsupportedFlavorException) {
            ClipSnapshot(true, null, null)
        } catch (_: Exception) {
            // Other read errors report unreadable, so pollOnce returns without touching
            // lastReadSig.
            ClipSnapshot(false, null, null)
        }
    }

    // ── 接收侧回调 ──

    /** 写入对端推来的文本到本机剪贴板,并记录；返回是否成功。 */
    fun applyRemoteText(text: String, peerName: String): Boolean {
        if (!configProvider().clipboardSync) return false
        val cb = clipboard ?: return false
        return try {
            val now = System.currentTimeMillis()
            // The echo signature is set before setContents, so a poll that runs right after the
            // write already sees it.
            lastRecvSig = text; lastRecvAt = now
            cb.setContents(StringSelection(text), null)
            val id = genId()
            val p = preview(text); val b = text.toByteArray(Charsets.UTF_8).size
            val hist = ClipHistoryEntry(id, false, peerName, "text", p, b, now, text, null, null)
            addRecord(ClipRecord(id, false, peerName, preview(text), text.toByteArray(Charsets.UTF_8).size, now, true), hist)
            true
        } catch (e: Throwable) {
            System.err.println("[clipboard] 写入剪贴板失败：${e.message}"); false
        }
    }

    /** 写入对端推来的文件到本机剪贴板；返回是否成功。 */
    fun applyRemoteFiles(dataB64: String, displayName: String, peerName: String): Boolean {
        if (!configProvider().clipboardSync) return false
        val cb = clipboard ?: return false
        return try {
            val files = ClipCodec.unzipToStage(dataB64)
            if (files.isEmpty()) return false
            // The decoded base64 length is the zip size, which is compared with MAX_REPLAY_BYTES
            // below.
            val bytesApprox = Base64.getDecoder().decode(dataB64).size
            val now = System.currentTimeMillis()
            // Uses the same filesFingerprint that readClip applies to a file list on the
            // clipboard.
            lastRecvSig = ClipCodec.filesFingerprint(files); lastRecvAt = now
            cb.setContents(FileListSelection(files), null)
            val id = genId()
            val preview = "文件：${displayName}（已暂存 ${files.size} 项）"
            val hist = if (bytesApprox > MAX_REPLAY_BYTES) {
                // Above 10 MiB the history entry keeps no blob and shows 0 bytes, while the
                // in-memory record still shows the real size.
                ClipHistoryEntry(id, false, peerName, "files", preview, 0, now, null, null, displayName)
            } else {
                ClipHistoryEntry(id, false, peerName, "files", preview, bytesApprox, now, null, dataB64, displayName)
            }
            addRecord(ClipRecord(id, false, peerName, preview, bytesApprox, now, hist.replayable), hist)
            true
        } catch (e: Throwable) {
            System.err.println("[clipboard] 写入文件剪贴板失败：${e.message}"); false
        }
    }

    /** 写入对端推来的图片到本机剪贴板；返回是否成功。 */
    fun applyRemoteImage(dataB64: String, name: String, peerName: String): Boolean {
        if (!configProvider().clipboardSync) return false
        val cb = clipboard ?: return false
        return try {
            val img = ClipCodec.imageFromB64(dataB64) ?: return false
            val bytesApprox = Base64.getDecoder().decode(dataB64).size
            val now = System.currentTimeMillis()
            lastRecvSig = ClipCodec.imageFingerprint(img); lastRecvAt = now
            cb.setContents(ImageSelection(img), null)
            val id = genId()
            val preview = "图片：${name}（${img.width}×${img.height}）"
            val hist = if (bytesApprox > MAX_REPLAY_BYTES) {
                ClipHistoryEntry(id, false, peerName, "image", preview, 0, now, null, null, name)
            } else {
                ClipHistoryEntry(id, false, peerName, "image", preview, bytesApprox, now, null, dataB64, name)
            }
            addRecord(ClipRecord(id, false, peerName, preview, bytesApprox, now, hist.replayable), hist)
            true
        } catch (e: Throwable) {
            System.err.println("[clipboard] 写入图片剪贴板失败：${e.message}"); false
        }
    }

    /** 最近若干条剪贴板历史(新→旧)。 */
    fun records(): List<ClipRecord> = recordLog.toList()

    // ── 历史记录 ──

    private fun addRecord(r: ClipRecord, hist: ClipHistoryEntry? = null) {
        recordLog.addFirst(r)
        while (recordLog.size > MAX_RECORDS) recordLog.pollLast()
        hist?.let { history.append(it) }
    }

    private fun genId(): String = UUID.randomUUID().toString()

    /**
     * Files are zipped here on their own, separately from encode. If the zip is over 10 MiB, or
     * the PNG is missing or too large, the entry keeps only the names and 0 bytes.
     */
    private fun histFromContent(content: ClipContent?, outgoing: Boolean, peer: String, preview: String,
                                 bytes: Int, ts: Long): ClipHistoryEntry? = when (content) {
        is ClipContent.Text -> ClipHistoryEntry(genId(), outgoing, peer, "text", preview, bytes, ts, content.text, null, null)
        is ClipContent.Files -> {
            val zip = ClipCodec.zipFiles(content.files)
            if (zip.size > MAX_REPLAY_BYTES) ClipHistoryEntry(genId(), outgoing, peer, "files", preview, 0, ts, null, null,
                content.files.joinToString("、") { it.name })
            else ClipHistoryEntry(genId(), outgoing, peer, "files", preview, zip.size, ts, null,
                Base64.getEncoder().encodeToString(zip), content.files.joinToString("、") { it.name })
        }
        is ClipContent.Image -> {
            val png = ClipCodec.pngBytes(content.image)
            if (png == null || png.size > MAX_REPLAY_BYTES) ClipHistoryEntry(genId(), outgoing, peer, "image", preview, 0, ts, null, null, content.name)
            else ClipHistoryEntry(genId(), outgoing, peer, "image", preview, png.size, ts, null,
                Base64.getEncoder().encodeToString(png), content.name)
        }
        null -> null
    }

    /**
     * Reuses the payload's base64 and the size from encode, so nothing is encoded a second time.
     */
    private fun histFromPayload(payload: ClipPayload, peer: String, preview: String, bytes: Int,
                                 ts: Long): ClipHistoryEntry = when (payload) {
        is ClipPayload.Text -> ClipHistoryEntry(genId(), true, peer, "text", preview, bytes, ts, payload.text, null, null)
        is ClipPayload.Files -> if (bytes > MAX_REPLAY_BYTES) ClipHistoryEntry(genId(), true, peer, "files", preview, 0, ts, null, null, payload.displayName)
            else ClipHistoryEntry(genId(), true, peer, "files", preview, bytes, ts, null, payload.dataB64, payload.displayName)
        is ClipPayload.Image -> if (bytes > MAX_REPLAY_BYTES) ClipHistoryEntry(genId(), true, peer, "image", preview, 0, ts, null, null, payload.name)
            else ClipHistoryEntry(genId(), true, peer, "image", preview, bytes, ts, null, payload.dataB64, payload.name)
    }

    /** 手动再次复制(写回本机剪贴板);文件会落到暂存目录。返回是否成功。 */
    fun copyAgain(id: String): Boolean {
        val cb = clipboard ?: return false
        val e = history.get(id) ?: return false
        return try {
            when (e.kind) {
                "text" -> {
                    val t = e.text ?: return false
                    // Clearing both signatures lets the next poll, which sees a new signature,
                    // push the restored item to peers instead of treating it as an echo or a
                    // duplicate.
                    lastSentSig = null; lastRecvSig = null
                    cb.setContents(StringSelection(t), null)
                }
                "files" -> {
                    // An empty staging result makes the method return false.
                    val files = ClipCodec.unzipToStage(e.blobB64 ?: return false).ifEmpty { return false }
                    lastSentSig = null; lastRecvSig = null
                    cb.setContents(FileListSelection(files), null)
                }
                "image" -> {
                    val img = ClipCodec.imageFromB64(e.blobB64 ?: return false) ?: return false
                    lastSentSig = null; lastRecvSig = null
                    cb.setContents(ImageSelection(img), null)
                }
                else -> return false
            }
            true
        } catch (t: Throwable) {
            System.err.println("[clipboard] 再次复制失败：${t.message}"); false
        }
    }

    /**
     * Removes CR and turns LF into the two characters \n before measuring. A 100-character result
     * becomes 80 characters plus "…".
     */
    private fun preview(text: String): String {
        val s = text.replace("\r", "").replace("\n", "\\n")
        return if (s.length > PREVIEW_LEN) s.take(PREVIEW_LEN) + "…" else s
    }

    // ── ↓ 按需模式的报价/注册回调 ──

    /** 返回本地最近一次复制的内容(供对端按需拉取);无则 null。 */
    fun offer(): ClipOffer? = when (val c = localOfferContent) {
        is ClipContent.Text -> ClipOffer.Text(c.text)
        is ClipContent.Files -> ClipOffer.Files(c.files, c.files.joinToString("、") { it.name })
        is ClipContent.Image -> ClipOffer.Image(c.image, c.name)
        null -> null
    }

    /** 把对端发来的 clipboard_meta 缓存起来。 */
    fun noteRemoteMeta(agentId: String, meta: ClipMeta) { remoteMeta[agentId] = meta }

    /**
     * 最新一条**远端**剪贴板(所有远端 clipboard_meta 中时间戳最大者);无则 null。
     */
    fun freshestRemoteMeta(): ClipMeta? = remoteMeta.values.maxByOrNull { it.ts }

    fun remoteClipboardStates(): Map<String, ClipMeta> = remoteMeta.toMap()

    /** 最新一条复制的时间(对端拉取前,用这个判"本地是否有更新的复制还没同步给对端")。 */
    fun lastLocalCopyTs(): Long = localOfferTs

    /**
     * 主动把对端的**最新一条**复制拉过来写入本机剪贴板。
     * 仅当本机自己没有更新的复制时才执行(避免"本地刚复制,结果把对端旧内容盖掉"的冲突)。
     * 返回是否成功写入。本方法同步阻塞,由调用方决定在哪个线程上跑。
     */
    fun pullAndApply(progress: (Long, Long) -> Unit = { _, _ -> }): Boolean {
        val meta = freshestRemoteMeta() ?: return false
        val localTs = lastLocalCopyTs()
        // 本地有更新的复制:不覆盖(冲突保护)。
        if (meta.ts <= localTs) return false
        if (!configProvider().clipboardSync) return false
        // 找到对应信任设备名,写回本地时供历史展示(找不到就用 agentId)
        val sourceName = configProvider().network.trustedPeers
            .firstOrNull { it.agentId == meta.fromAgentId }?.name ?: meta.fromAgentId
        val coord = coordinator ?: return false
        val payload = coord.fetchClipboard(meta.fromAgentId, progress) ?: return false
        return try {
            when (payload) {
                is ClipPayload.Text -> applyRemoteText(payload.text, sourceName)
                is ClipPayload.Files -> applyRemoteFiles(payload.dataB64, payload.displayName, sourceName)
                is ClipPayload.Image -> applyRemoteImage(payload.dataB64, payload.name, sourceName)
            }
        } catch (t: Throwable) {
            System.err.println("[clipboard] 拉取并写入失败：${t.message}"); false
        }
    }

    companion object {
        /**
         * 600 ms between polls, so a new copy is noticed within about that long while listening.
         */
        const val POLL_INTERVAL_MS = 600L
        private const val SEND_DEDUP_WINDOW_MS = 1_000L
        // 接收回声窗口:覆盖对端写入后回弹的往返延迟
        private const val RECV_ECHO_WINDOW_MS = 10_000L
        const val MAX_TEXT_BYTES = 256 * 1024  // 文本上限 256KB(以 UTF-8 字节计)
        private const val PREVIEW_LEN = 80
        /**
         * Cap on the in-memory log; the persistent store is not trimmed by this class.
         */
        private const val MAX_RECORDS = 50
        // ↓ 推送内容的上限;超额记"已跳过"
        private const val MAX_FILE_BYTES = 32 * 1024 * 1024
        // ↓ 历史记录里"保留可恢复内容"(base64 原文/字节)的上限;
        // 超过仅记一条预览。文本本身就 ≤256KB,远低于此阈值。
        private const val MAX_REPLAY_BYTES = 10 * 1024 * 1024
    }
}
