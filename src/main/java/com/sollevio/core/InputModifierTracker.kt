/*
 * Holds the capture-side key bookkeeping shared by the platform gateways. capture runs on every
 * translated key before any forwarding callback: it counts unmapped keys, keeps the set of held
 * modifiers and detects the panic chord. The held set later feeds releases, which the gateways
 * return as key-up events so a peer that loses control is not left with stuck modifiers.
 */
package com.sollevio.core

import java.util.concurrent.ConcurrentHashMap

/**
 * Windows / macOS 两个输入网关共用：记下捕获期间按下未抬起的修饰键（HID 0xE0..0xE7），
 * 并认出急停键 Ctrl+Alt+Shift+F12。
 */
internal class InputModifierTracker {
    private val held = ConcurrentHashMap.newKeySet<Int>()
    @Volatile var panicHandler: () -> Unit = {}
    @Volatile var unmappedCount: Long = 0
        private set
    @Volatile var lastUnmapped: String = ""
        private set

    /**
     * 捕获到一个平台键（已译成 HID）：映射不到（0）的计数后照常交给本机（返回 false）；
     * 急停键吞掉；其余交 [cb]，返回它的结论。
     */
    fun capture(hid: Int, down: Boolean, raw: () -> String, cb: (InputPayload) -> Boolean): Boolean {
        // Unmapped keys go to the local system; raw is evaluated only here, so the description
        // string is built only for those keys.
        if (hid == 0) {
            unmappedCount++
            lastUnmapped = raw()
            return false
        }
        // Short-circuit: a panic key returns true without calling cb, so it is neither forwarded
        // nor given to the local system.
        return onKey(hid, down) || cb(InputPayload.Key(hid, down))
    }

    /** 捕获到一次按键（HID）。返回 true = 急停键：调用方吞掉、不转发。 */
    private fun onKey(hid: Int, down: Boolean): Boolean {
        if (hid in MODIFIERS) {
            if (down) held.add(hid) else held.remove(hid)
            return false
        }
        // Either side of each modifier counts, so left Ctrl 0xE0, right Shift 0xE5 and left Alt
        // 0xE2 with F12 trigger it. Releasing F12 with the chord still held also returns true, so
        // both halves are swallowed, but the handler runs only on the press.
        val panic = hid == HID_F12 && either(0xE0, 0xE4) && either(0xE1, 0xE5) && either(0xE2, 0xE6)
        // 回调会停掉捕获（卸钩 / 停 tap），不能在钩子线程里直接跑，丢到短命的后台线程。
        if (panic && down) Thread({ runCatching { panicHandler() } }, "ds-input-panic").apply { isDaemon = true }.start()
        return panic
    }

    /** 还按着的修饰键各给一条抬起，并清空。 */
    fun releases(): List<InputPayload> =
        held.toList().onEach { held.remove(it) }.map { InputPayload.Key(it, false) }

    fun clear() = held.clear()

    private fun either(left: Int, right: Int) = left in held || right in held

    companion object {
        val MODIFIERS = 0xE0..0xE7
        private const val HID_F12 = 0x45
    }
}
