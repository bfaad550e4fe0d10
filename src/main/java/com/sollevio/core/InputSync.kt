/*
 * Moves keyboard and mouse control between this machine and one peer. setOwner decides who owns
 * input and starts or stops capture. Captured events pass through onCaptured, which tracks
 * modifiers, diverts swallowed hotkeys and queues everything else tagged with the owner's id. The
 * sender thread drains that bounded queue in same-peer batches through push, updates the counters
 * and the record log, and takes control back itself after repeated failures. Incoming events take
 * the separate applyRemote path straight to the gateway.
 */
package com.sollevio.core

import com.sollevio.core.MacosHotkeyController.Companion.MAC_MOD_ALT
import com.sollevio.core.MacosHotkeyController.Companion.MAC_MOD_CMD
import com.sollevio.core.MacosHotkeyController.Companion.MAC_MOD_CONTROL
import com.sollevio.core.MacosHotkeyController.Companion.MAC_MOD_SHIFT
import com.sollevio.core.WindowsHotkeyController.Companion.MOD_ALT
import com.sollevio.core.WindowsHotkeyController.Companion.MOD_CONTROL
import com.sollevio.core.WindowsHotkeyController.Companion.MOD_SHIFT
import com.sollevio.core.WindowsHotkeyController.Companion.MOD_WIN
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicLong

/**
 * 键鼠共享引擎。
 *
 * 发送：控制权交给对端（[setOwner]）后经 [gateway] 捕获本机键鼠，事件入队，由单独的发送线程
 * 成批经 [push] 推给对端；捕获回调从不阻塞。对端连续推送失败 → 自动拿回控制权。
 * 接收：对端推来的事件（[applyRemote]）在本机总开关打开时经 [gateway] 注入。
 */
class InputSync(
    private val configProvider: () -> AppConfig,
    private val gateway: InputGateway,
    /** 把一批事件推给 agentId，返回接收的对端数（1 / 0）。 */
    private val push: (agentId: String, events: List<InputPayload>) -> Int,
) {
    /** 本机键鼠同步总开关（config.inputSync）。 */
    @Volatile var masterOn = false
        private set

    /** 当前控制对象；null = 本机自己用键鼠。 */
    @Volatile private var owner: String? = null

    /**
     * Bounded so a stalled peer cannot grow memory without limit; enqueue never blocks when it is
     * full.
     */
    private val queue = LinkedBlockingQueue<Pair<String, InputPayload>>(QUEUE_CAPACITY)
    private val forwarded = AtomicLong()
    private val injected = AtomicLong()
    private val dropped = AtomicLong()
    @Volatile private var lastPeer = ""
    /** 对当前控制对象连续推送失败的次数 */
    @Volatile private var failures = 0
    private val recordLog = ConcurrentLinkedDeque<InputRecord>()

    @Volatile private var onOwnerUnreachable: (String) -> Unit = {}
    @Volatile private var swallow: Map<String, Pair<Int, Int>> = emptyMap()
    @Volatile private var fireHotkey: (String) -> Unit = {}
    /** 捕获期间按住的修饰键（HID 0xE0..0xE7），用于热键比对 */
    private val heldMods = ConcurrentHashMap.newKeySet<Int>()

    /**
     * Started in the constructor, so every InputSync owns a running daemon sender until stop
     * interrupts it.
     */
    private val sender = Thread(::sendLoop, "ds-input-send").apply { isDaemon = true; start() }

    /** 同步总开关；关 = 不捕获、控制权回本机。 */
    fun syncMaster(on: Boolean) {
        masterOn = on
        // Turning the switch off always takes control back, because setOwner then sees a null
        // target.
        if (!on) setOwner(null)
    }

    /** 交出（peerId）或拿回（null）键鼠控制权；总开关关着时只能拿回。 */
    @Synchronized
    fun setOwner(peerId: String?) {
        // While the master switch is off any peer id becomes null, so the call can only take
        // control back.
        val target = peerId.takeIf { masterOn }
        val old = owner
        if (target == old) return
        // 旧对象那边按住的修饰键补发抬起，免得卡键
        if (old != null) gateway.heldModifierReleases().forEach { enqueue(old, it) }
        failures = 0
        if (target == null) {
            owner = null
            gateway.stopCapture()
            heldMods.clear()
            return
        }
        if (old == null) {
            // Local modifiers are released before capture starts swallowing keys, so a modifier
            // held at hand-over does not stay down on this machine.
            gateway.releaseLocalModifiers()
            // Owner is set first so the first captured event already has a destination.
            owner = target
            if (!gateway.startCapture(::onCaptured)) {
                // If capture cannot start, ownership is undone and local input stays local.
                owner = null
                println("[SolleVio] 键鼠捕获启动失败：${gateway.diagnosis()}")
            }
        } else {
            // Switching directly from one peer to another keeps the running capture; only the
            // destination of later events changes.
            owner = target
        }
    }

    fun setOnOwnerUnreachable(cb: (String) -> Unit) { onOwnerUnreachable = cb }

    /** 控制权在对端时被吞掉的热键：bindingKey → HotkeySpec.platformCodes()。 */
    fun setSwallowHotkeys(bindings: Map<String, Pair<Int, Int>>, fire: (String) -> Unit) {
        swallow = bindings
        fireHotkey = fire
    }

    /** 注入对端推来的事件；总开关关着或网关不可用时返回 false。 */
    fun applyRemote(events: List<InputPayload>, peerName: String): Boolean {
        // Injection depends only on the master switch and the gateway, not on who currently owns
        // local input; the whole batch is injected and counted at once.
        if (!masterOn || !gateway.available) return false
        events.forEach(gateway::inject)
        injected.addAndGet(events.size.toLong())
        lastPeer = peerName
        addRecord(InputRecord(false, peerName, summarize(events), events.size, System.currentTimeMillis()))
        return true
    }

    /**
     * Each field is read separately, so the counters are not one atomic snapshot; probeSend only
     * relies on their sum growing.
     */
    fun status(): InputStatus = InputStatus(
        masterOn = masterOn,
        gatewayAvailable = gateway.available,
        capturing = gateway.capturing,
        diagnosis = gateway.diagnosis(),
        ownerAgentId = owner,
        forwarded = forwarded.get(),
        injected = injected.get(),
        dropped = dropped.get(),
        unmapped = gateway.unmappedCount,
        lastUnmapped = gateway.lastUnmapped,
        lastPeer = lastPeer,
        engineStamp = ENGINE_STAMP,
    )

    /** 最近的键鼠记录（新→旧）。 */
    fun records(): List<InputRecord> = recordLog.toList()

    /**
     * Takes control back first, which stops capture, then interrupts the sender, which returns at
     * its next wait on the queue.
     */
    fun stop() {
        setOwner(null)
        sender.interrupt()
    }

    /** 捕获回调：返回 true = 已转给对端，本机吞掉。 */
    private fun onCaptured(p: InputPayload): Boolean {
        // With no owner the event is left to the local system.
        val peer = owner ?: return false
        // Modifier presses only update heldMods and then fall through, so they are still
        // forwarded.
        if (p is InputPayload.Key && p.code in InputModifierTracker.MODIFIERS) {
            if (p.down) heldMods.add(p.code) else heldMods.remove(p.code)
        } else if (p is InputPayload.Key && p.down) {
            // A press that matches a swallowed hotkey fires it on its own daemon thread, so the
            // capture callback never waits on it. That press is neither forwarded nor given to the
            // local system.
            val key = matchHotkey(p.code)
            if (key != null) {
                val fire = fireHotkey
                Thread { fire(key) }.apply { isDaemon = true; name = "input-hotkey"; start() }
                return true
            }
        }
        enqueue(peer, p)
        return true
    }

    /** 按当前系统把 HID 键 + 按住的修饰键换成平台码，与热键绑定比对。 */
    private fun matchHotkey(hid: Int): String? {
        val os = System.getProperty("os.name").lowercase()
        val (code, bits) = when {
            // The round-trip check rejects a HID with no platform code of its own. Left and right
            // modifiers map to the same bit. Example on Windows: holding 0xE0 and 0xE1 gives
            // MOD_CONTROL or MOD_SHIFT, and a binding matches only if its pair equals (that mask,
            // vk).
            os.contains("win") -> InputKeyMap.vkOfHid(hid).takeIf { InputKeyMap.hidOfVk(it) == hid } to WIN_MOD_BITS
            os.contains("mac") -> InputKeyMap.macOfHid(hid).takeIf { InputKeyMap.hidOfMac(it) == hid } to MAC_MOD_BITS
            else -> null to emptyMap()
        }
        if (code == null) return null
        val mods = heldMods.fold(0) { acc, m -> acc or (bits[m] ?: 0) }
        return swallow.entries.firstOrNull { it.value == (mods to code) }?.key
    }

    private fun enqueue(peer: String, p: InputPayload) {
        // offer never blocks: with 4096 events already waiting, the new one is counted as dropped
        // instead.
        if (!queue.offer(peer to p)) dropped.incrementAndGet()
    }

    private fun sendLoop() {
        while (true) {
            // An interrupt while waiting here ends the thread.
            val first = try { queue.take() } catch (_: InterruptedException) { return }
            val peer = first.first
            val events = mutableListOf(first.second)
            // Only consecutive events for the same peer join one batch, so order is kept per peer.
            while (events.size < MAX_BATCH && queue.peek()?.first == peer) events += queue.poll().second
            // An exception from push counts as zero peers reached.
            val ok = runCatching { push(peer, events) }.getOrDefault(0) > 0
            if (ok) forwarded.addAndGet(events.size.toLong()) else dropped.addAndGet(events.size.toLong())
            lastPeer = peer
            addRecord(InputRecord(true, peer, summarize(events), events.size, System.currentTimeMillis(),
                delivered = ok, note = if (ok) "" else "推送失败"))
            if (ok) { failures = 0; continue }
            // Failed batches for a peer that is no longer the owner are still counted as dropped,
            // but they do not advance the failure counter.
            if (owner == peer && ++failures >= MAX_FAILURES) {
                setOwner(null)
                // 已拿回控制权：还排着发给它的事件一并丢弃
                val stale = queue.filter { it.first == peer }
                queue.removeAll(stale.toSet())
                dropped.addAndGet(stale.size.toLong())
                onOwnerUnreachable(peer)
            }
        }
    }

    private fun addRecord(r: InputRecord) {
        recordLog.addFirst(r)
        // Keeps only the newest MAX_RECORDS entries.
        while (recordLog.size > MAX_RECORDS) recordLog.pollLast()
    }

    /**
     * Counts events per kind in order of first appearance: two moves followed by a key give "移动 2
     * · 按键 1".
     */
    private fun summarize(events: List<InputPayload>): String = events.groupingBy {
        when (it) {
            is InputPayload.Key -> "按键"
            is InputPayload.MouseMove -> "移动"
            is InputPayload.MouseButton -> "鼠标键"
            is InputPayload.MouseWheel -> "滚轮"
        }
    }.eachCount().entries.joinToString(" · ") { "${it.key} ${it.value}" }

    companion object {
        const val ENGINE_STAMP = "v8"
        private const val QUEUE_CAPACITY = 4096
        private const val MAX_BATCH = 64
        private const val MAX_FAILURES = 3
        private const val MAX_RECORDS = 50
        /** HID 修饰键 → RegisterHotKey 修饰位（同 HotkeySpec.platformCodes） */
        private val WIN_MOD_BITS = mapOf(
            0xE0 to MOD_CONTROL, 0xE4 to MOD_CONTROL, 0xE2 to MOD_ALT, 0xE6 to MOD_ALT,
            0xE1 to MOD_SHIFT, 0xE5 to MOD_SHIFT, 0xE3 to MOD_WIN, 0xE7 to MOD_WIN,
        )
        /** HID 修饰键 → macOS 修饰标志位 */
        private val MAC_MOD_BITS = mapOf(
            0xE0 to MAC_MOD_CONTROL, 0xE4 to MAC_MOD_CONTROL, 0xE2 to MAC_MOD_ALT, 0xE6 to MAC_MOD_ALT,
            0xE1 to MAC_MOD_SHIFT, 0xE5 to MAC_MOD_SHIFT, 0xE3 to MAC_MOD_CMD, 0xE7 to MAC_MOD_CMD,
        )
    }
}
