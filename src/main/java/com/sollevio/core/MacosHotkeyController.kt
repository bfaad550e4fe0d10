/*
 * Provides macOS global hotkeys by loading CoreGraphics through JNA and installing a listen-only
 * key-down event tap. The first register call runs start, which creates and enables the tap and
 * attaches its run loop source to a dedicated daemon thread. On each key press the native callback
 * compares the keycode and four modifier flags with every stored combo and runs each match on a
 * fresh thread, always passing the event on unchanged. Volatile fields shared by caller threads,
 * the loop thread and the callback record tap state for diagnosis; dispose clears them, which ends
 * the loop thread, and that thread releases the native objects.
 */
package com.sollevio.core

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.util.concurrent.ConcurrentHashMap

/**
 * macOS 全局快捷键：CGEventTap（经 JNA）。
 *
 * tap 以监听模式运行，事件原样放行；命中的快捷键动作在新线程中异步执行。
 * CoreGraphics 加载失败时不可用。
 */
class MacosHotkeyController : HotkeyController {

    /**
     * modifiers must equal the masked event flags exactly, and key is compared with the event's
     * keyboard keycode field.
     */
    private data class Combo(val modifiers: Int, val key: Int, val action: () -> Unit)

    /** CGEventFlags 修饰键掩码。 */
    companion object {
        const val MAC_MOD_CMD = 0x0010_0000      // kCGEventFlagMaskCommand
        const val MAC_MOD_SHIFT = 0x0002_0000     // kCGEventFlagMaskShift
        const val MAC_MOD_CONTROL = 0x0004_0000   // kCGEventFlagMaskControl
        const val MAC_MOD_ALT = 0x0008_0000       // kCGEventFlagMaskAlternate(Option)
        const val MAC_MOD_FN = 0x0080_0000        // kCGEventFlagMaskSecondaryFn
        /**
         * MAC_MOD_FN is left out, so a combo that includes it can never match; Cmd+Shift, for
         * example, gives 0x0010_0000 or 0x0002_0000 = 0x0012_0000.
         */
        private const val MOD_MASK = MAC_MOD_CMD or MAC_MOD_SHIFT or MAC_MOD_CONTROL or MAC_MOD_ALT

        // CGEventTapCreate / kCFStringEncodingUTF8 常量
        private const val K_CG_HID_EVENT_TAP = 0
        private const val K_CG_HEAD_INSERT_EVENT_TAP = 0
        private const val K_OPTION_LISTEN_ONLY = 1
        /**
         * Used both as the bit position for the tap's event mask and as the event type matched in
         * the callback.
         */
        private const val K_CG_EVENT_KEY_DOWN = 10
        private const val K_CG_KEYBOARD_EVENT_KEYCODE = 9
        private const val K_CG_EVENT_TAP_DISABLED_BY_TIMEOUT = -2
        private const val K_CG_EVENT_TAP_DISABLED_BY_USER_INPUT = -1
        private const val K_UTF8: Long = 0x0800_0100 // kCFStringEncodingUTF8

        /**
         * Loaded once for the class; when loading throws, cg is null and register and
         * requestPermission return false.
         */
        private val cg: CoreGraphics? = try { Native.load("CoreGraphics", CoreGraphics::class.java) } catch (_: Throwable) { null }
    }

    /**
     * Keyed by the caller's id, so registering an id again replaces its earlier combo.
     */
    private val combos = ConcurrentHashMap<Int, Combo>()
    /**
     * Set once CGEventTapCreate succeeds, even if enabling then fails; diagnosis uses it to tell a
     * missing permission from a disabled tap.
     */
    @Volatile private var tapCreated: Pointer? = null
    /**
     * Non-null only while a tap has been enabled; the callback re-enables it, dispose disables it
     * and rebuildTap checks it.
     */
    @Volatile private var tap: Pointer? = null
    @Volatile private var tapEnabled: Boolean = false
    @Volatile private var active = false
    @Volatile private var thread: Thread? = null

    /**
     * The combo is stored even when false is returned; because a failed start leaves thread null,
     * every later register tries start again.
     */
    override fun register(id: Int, modifiers: Int, key: Int, action: () -> Unit): Boolean {
        if (cg == null) {
            return false
        }
        combos[id] = Combo(modifiers, key, action)
        if (thread == null) {
            start()
        }
        // 返回 tap 是否可用。
        return tapEnabled
    }

    override fun unregister(id: Int) { combos.remove(id) }

    /**
     * Reports false while the tap is disabled, even though the combo is still stored.
     */
    override fun isRegistered(id: Int): Boolean = tapEnabled && combos.containsKey(id)

    override fun diagnosis(): String = if (tapCreated == null)
        "macOS 未授予「输入监控」权限（CGEventTap 创建失败）。请打开 系统设置 → 隐私与安全性 → 输入监控，把 SolleVio 加进去并勾选，然后**重启应用**。"
    else if (!tapEnabled)
        "事件 tap 被系统停用，重启应用后重试。"
    else ""

    /**
     * 调用 `CGRequestListenEventAccess` 请求输入监控授权；已授予时重建事件 tap。
     */
    override fun requestPermission(): Boolean {
        val c = cg ?: return false
        // An exception from the native call counts as not granted.
        val granted = try { c.CGRequestListenEventAccess() } catch (_: Throwable) { false }
        if (granted) rebuildTap()
        return granted
    }

    /**
     * 授权后重新创建事件 tap：与首次注册同走 [start]，source 绑到专用线程的 run loop 上。
     * 调用方线程的 run loop 没人驱动，绑在那里热键永远不会触发。
     */
    private fun rebuildTap() {
        if (tap == null) start()
    }

    /**
     * Clearing active and thread makes both loop conditions false, so the loop thread exits within
     * one slice and releases the tap, source and mode string itself.
     */
    override fun dispose() {
        active = false
        tap?.let { try { cg?.CGEventTapEnable(it, false) } catch (_: Throwable) {} }
        tap = null
        tapCreated = null
        tapEnabled = false
        thread = null
        combos.clear()
    }

    /** 建 tap，起专用线程绑 runloop；启用是否成功通过 register 返回值给调用方判定。 */
    private fun start() {
        val c = cg ?: return
        val t = c.CGEventTapCreate(
            tap = K_CG_HID_EVENT_TAP,
            place = K_CG_HEAD_INSERT_EVENT_TAP,
            options = K_OPTION_LISTEN_ONLY,
            eventsOfInterest = 1L shl K_CG_EVENT_KEY_DOWN,
            callback = callback,
            userInfo = null,
        ) ?: return   // 创建失败（如未授「输入监控」）→ null
        tapCreated = t
        // Enables the tap only if it is not already enabled, then reads back the real state
        // instead of assuming success.
        if (!c.CGEventTapIsEnabled(t)) c.CGEventTapEnable(t, true)
        tapEnabled = c.CGEventTapIsEnabled(t)
        if (!tapEnabled) { tap = null; return }
        tap = t
        // If either object cannot be created, no loop thread is started and thread stays null.
        val src = c.CFMachPortCreateRunLoopSource(null, t, 0) ?: return
        val mode = c.CFStringCreateWithCString(null, "kCFRunLoopDefaultMode", K_UTF8) ?: return
        // Set before the thread starts so that the loop condition is true on its first check.
        active = true
        val th = Thread {
            // The run loop is fetched inside the new thread, so the source is attached to the loop
            // that this thread drives.
            val rl = c.CFRunLoopGetCurrent()
            c.CFRunLoopAddSource(rl, src, mode)
            // The run loop runs in 0.5 s slices so that the thread rechecks active and whether it is
            // still the current thread. After dispose it exits within about one slice, even when a
            // prompt register has started a new thread and set active again.
            while (active && thread === Thread.currentThread()) c.CFRunLoopRunInMode(mode, 0.5, false)
            // 退出时作废 tap，并释放这一轮的 tap、source 与 mode 串
            c.CFRunLoopRemoveSource(rl, src, mode)
            c.CFMachPortInvalidate(t)
            c.CFRelease(src); c.CFRelease(mode); c.CFRelease(t)
        }
        th.isDaemon = true
        th.name = "mac-hotkey"
        // Assigned before start so that the thread's identity check sees itself as the current
        // thread.
        this.thread = th
        th.start()
    }

    /**
     * Keeping the callback in a field keeps the JNA callback object reachable for as long as the
     * controller exists.
     */
    private val callback = object : CGEventTapCallback {
        override fun invoke(proxy: Pointer?, type: Int, event: Pointer?, userInfo: Pointer?): Pointer? {
            val c = cg ?: return event
            if (event == null) return event
            when (type) {
                K_CG_EVENT_TAP_DISABLED_BY_TIMEOUT, K_CG_EVENT_TAP_DISABLED_BY_USER_INPUT -> {
                    tap?.let { c.CGEventTapEnable(it, true) }   // tap 被停用时重新启用
                }
                K_CG_EVENT_KEY_DOWN -> {
                    val kc = c.CGEventGetIntegerValueField(event, K_CG_KEYBOARD_EVENT_KEYCODE).toInt()
                    // Other flag bits such as Fn are masked away, so Cmd+Shift+Fn+key still
                    // matches a Cmd+Shift combo on the same key.
                    val f = (c.CGEventGetFlags(event) and MOD_MASK.toLong()).toInt() // 仅四个修饰键
                    for ((_, combo) in combos) {
                        // Every matching combo fires, not only the first; while
                        // HotkeyGate.suspended is set none fire, and each action runs on its own
                        // thread so the callback returns at once.
                        if (combo.key == kc && f == combo.modifiers && !HotkeyGate.suspended) {
                            // 在新线程中异步执行动作
                            Thread { try { combo.action() } catch (_: Throwable) {} }.apply { isDaemon = true; name = "mac-hotkey-run" }.start()
                        }
                    }
                }
            }
            // Returning the same event pointer passes the key press on to other applications.
            return event  // 监听模式：原样放行（不修改/不吞事件）
        }
    }

    /** CGEventTapCallback：返回事件本身即放行（listen-only）。 */
    interface CGEventTapCallback : Callback {
        fun invoke(proxy: Pointer?, type: Int, event: Pointer?, userInfo: Pointer?): Pointer?
    }

    /** ApplicationServices / CoreFoundation / CoreGraphics 的最小 JNA 绑定（C 平坦函数）。 */
    private interface CoreGraphics : Library {
        /**
         * eventsOfInterest is a bit mask indexed by event type.
         */
        fun CGEventTapCreate(tap: Int, place: Int, options: Int, eventsOfInterest: Long, callback: CGEventTapCallback, userInfo: Pointer?): Pointer?
        fun CGEventTapIsEnabled(tap: Pointer?): Boolean
        fun CGEventTapEnable(tap: Pointer?, enable: Boolean)
        fun CFMachPortCreateRunLoopSource(allocator: Pointer?, port: Pointer?, order: Long): Pointer?
        fun CFRunLoopGetCurrent(): Pointer?
        fun CFRunLoopAddSource(rl: Pointer?, source: Pointer?, mode: Pointer?)
        fun CFRunLoopRemoveSource(rl: Pointer?, source: Pointer?, mode: Pointer?)
        fun CFMachPortInvalidate(port: Pointer?)
        fun CFRelease(cf: Pointer?)
        fun CFRunLoopRunInMode(mode: Pointer?, seconds: Double, returnAfterSourceHandled: Boolean): Int
        fun CGEventGetIntegerValueField(event: Pointer?, field: Int): Long
        fun CGEventGetFlags(event: Pointer?): Long
        /**
         * The returned string is released by the loop thread when it exits.
         */
        fun CFStringCreateWithCString(alloc: Pointer?, chars: String, encoding: Long): Pointer?
        // 请求输入监控授权，返回是否已授予。
        fun CGRequestListenEventAccess(): Boolean
    }
}
