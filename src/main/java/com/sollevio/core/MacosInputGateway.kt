/*
 * Captures this Mac's keyboard and mouse and injects remote ones through CoreGraphics.
 * startCapture spawns a thread that builds the event tap and runs its run loop. Each event reaches
 * callback, which lets injected or unhandled events through and hands the rest to handle, key and
 * flagsChanged, whose Boolean decides whether the event is swallowed. Keys also pass through the
 * shared InputModifierTracker. inject turns payloads back into CGEvents and tags them in post so
 * the tap ignores them, keeping its own pressed-button mask and click count for drags and double
 * clicks.
 */
package com.sollevio.core

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * macOS 键鼠捕获/注入（纯 JNA）：CGEventTap（过滤模式，可吞事件）捕获，CGEventPost 注入。
 *
 * tap 跑在专属线程的 CFRunLoop 上（同 [MacosHotkeyController]）。需要「辅助功能」（过滤/注入）
 * 和「输入监控」（监听键盘）两项权限。本机注入的事件打上标记，tap 见到就放过，不会又被捕获回去。
 */
class MacosInputGateway : InputGateway {

    /**
     * Cleared first in stopCapture, so events that arrive while the tap is shutting down go to the
     * local system.
     */
    @Volatile private var onEvent: ((InputPayload) -> Boolean)? = null
    /**
     * Set by the tap thread only once the tap is enabled and cleared when that thread exits, so
     * capturing follows the live tap.
     */
    @Volatile private var tap: Pointer? = null
    @Volatile private var runLoop: Pointer? = null
    /**
     * Loop condition of the tap thread, checked between run-loop slices of at most 0.5 s.
     */
    @Volatile private var active = false
    @Volatile private var thread: Thread? = null
    /**
     * Set by tapLoop when the run-loop source or mode string could not be created; a failed tap
     * creation also leaves the source null.
     */
    @Volatile private var tapFailed = false
    /** 捕获开始时的光标位置：每条转给对端的移动之后把本机光标移回这里。 */
    @Volatile private var anchor: CGPoint.ByValue? = null
    private val mods = InputModifierTracker()
    /** 捕获期间按着的修饰键 keycode（只在 tap 线程里读写），用来判定 flagsChanged 是按下还是抬起。 */
    private val macHeld = HashSet<Int>()

    // 注入侧：按着的鼠标键位掩码（移动时要发 dragged 才能拖拽），以及连击计数。
    @Volatile private var pressed = 0
    /**
     * Read and written only in inject, together with clicks, to count repeated presses of one
     * button.
     */
    private var lastClickAt = 0L
    private var lastClickButton = -1
    private var clicks = 0

    /**
     * True only when CoreGraphics loaded.
     */
    override val available: Boolean get() = cg != null
    override val capturing: Boolean get() = tap != null

    override val unmappedCount: Long get() = mods.unmappedCount
    override val lastUnmapped: String get() = mods.lastUnmapped

    /** 辅助功能：AXIsProcessTrusted，取不到时看 CGPreflightPostEventAccess。 */
    private fun accessibilityOk(): Boolean =
        runCatching { ax!!.AXIsProcessTrusted() != 0.toByte() }.getOrNull()
            ?: runCatching { cg!!.CGPreflightPostEventAccess() != 0.toByte() }.getOrDefault(false)

    /** 输入监控：CGPreflightListenEventAccess（10.15 起才有，更早的系统没有这项权限）。 */
    private fun inputMonitoringOk(): Boolean =
        runCatching { cg!!.CGPreflightListenEventAccess() != 0.toByte() }.getOrDefault(true)

    override fun diagnosis(): String {
        if (cg == null) return "无法加载 CoreGraphics，键鼠同步不可用。"
        // Permissions are checked before tapFailed, so a missing permission is reported instead of
        // a tap failure. With both missing, names becomes 「辅助功能」「输入监控」 and the settings path lists
        // both, joined by " / ".
        val missing = listOfNotNull(
            "辅助功能".takeUnless { accessibilityOk() },
            "输入监控".takeUnless { inputMonitoringOk() },
        )
        if (missing.isNotEmpty()) {
            val names = missing.joinToString("」「", "「", "」")
            return "macOS 未授予${names}权限，无法捕获/注入键鼠。请打开 系统设置 → 隐私与安全性 → " +
                missing.joinToString(" / ") + "，把 SolleVio 加进去并勾选，然后**重启应用**。"
        }
        return if (tapFailed) "事件 tap 创建失败（CGEventTapCreate），重启应用后重试。" else ""
    }

    override fun requestPermission(): Boolean {
        val c = cg ?: return false
        // 两项都请求一遍（系统会弹窗或把应用列进设置里），再看是否都已授予。
        runCatching { c.CGRequestListenEventAccess() }
        runCatching { c.CGRequestPostEventAccess() }
        return accessibilityOk() && inputMonitoringOk()
    }

    override fun startCapture(onEvent: (InputPayload) -> Boolean): Boolean {
        val c = cg ?: return false
        // The callback is swapped even when a tap already exists, so a repeated call only changes
        // where events go.
        this.onEvent = onEvent
        if (tap != null) return true
        // Held-key state is reset only for a fresh tap; stale entries would make flagsChanged
        // misread the next event as a press or a release.
        mods.clear()
        macHeld.clear()
        // Taken as the cursor position at this moment; every forwarded move warps back to it.
        anchor = location(c)
        // 移回光标（warp）之后，系统默认压住本机硬件事件 0.25 秒，移动增量会断断续续；捕获期间设为 0。
        runCatching { c.CGSetLocalEventsSuppressionInterval(0.0) }
        val ready = CountDownLatch(1)
        active = true
        thread = Thread({ tapLoop(c, ready) }, "ds-input-tap").apply { isDaemon = true; start() }
        // Waits at most 3 s. tapLoop counts down both on success and in its finally, so a failed
        // tap ends the wait early and the result reads false.
        ready.await(3, TimeUnit.SECONDS)
        return tap != null
    }

    override fun stopCapture() {
        onEvent = null
        active = false
        val c = cg ?: return
        // The suppression interval goes back to the system default before the tap is disabled.
        runCatching { c.CGSetLocalEventsSuppressionInterval(DEFAULT_SUPPRESSION_S) }
        tap?.let { runCatching { c.CGEventTapEnable(it, false) } }
        runLoop?.let { runCatching { c.CFRunLoopStop(it) } }
        // Skipped when called on the tap thread, which cannot wait for itself; otherwise waits at
        // most 1 s.
        thread?.takeIf { it != Thread.currentThread() }?.join(1000)
        thread = null
    }

    /** tap 线程：建 tap、挂到本线程 run loop、循环到 [stopCapture]，最后释放。 */
    private fun tapLoop(c: Cg, ready: CountDownLatch) {
        // Session-level tap inserted at the head, with options 0 (not listen-only), covering the
        // types in EVENT_MASK.
        val t = runCatching { c.CGEventTapCreate(K_CG_SESSION_EVENT_TAP, K_CG_HEAD_INSERT, 0, EVENT_MASK, callback, null) }.getOrNull()
        val src = t?.let { c.CFMachPortCreateRunLoopSource(null, it, 0) }
        val mode = c.CFStringCreateWithCString(null, "kCFRunLoopDefaultMode", K_UTF8)
        tapFailed = src == null || mode == null
        try {
            if (t == null || src == null || mode == null) return
            val rl = c.CFRunLoopGetCurrent()
            runLoop = rl
            c.CFRunLoopAddSource(rl, src, mode)
            c.CGEventTapEnable(t, true)
            // tap is published only after the tap is attached and enabled, and only then is the
            // waiting startCapture released.
            tap = t
            ready.countDown()
            while (active) c.CFRunLoopRunInMode(mode, 0.5, false)
        } finally {
            tap = null
            runLoop = null
            t?.let { c.CGEventTapEnable(it, false); c.CFMachPortInvalidate(it) }
            // Releases whichever of the three objects were created; the second countDown changes
            // nothing because the latch is already at zero.
            listOfNotNull(src, t, mode).forEach { c.CFRelease(it) }
            ready.countDown()
        }
    }

    /**
     * Kept in a field so the JNA callback object stays reachable for as long as the native tap may
     * call it.
     */
    private val callback = object : TapCallback {
        override fun invoke(proxy: Pointer?, type: Int, event: Pointer?, userInfo: Pointer?): Pointer? {
            val c = cg ?: return event
            // The system disables a tap whose callback is too slow; it is re-enabled here and the
            // notification passes through.
            if (type == K_CG_EVENT_TAP_DISABLED_BY_TIMEOUT) {
                // 回调太慢被系统停用：重新启用。
                tap?.let { c.CGEventTapEnable(it, true) }
                return event
            }
            val cb = onEvent ?: return event
            // Events carrying INJECTED_MARK came from post and reach the local system untouched,
            // so injected input is never forwarded back.
            if (event == null || c.CGEventGetIntegerValueField(event, K_SOURCE_USER_DATA) == INJECTED_MARK) return event
            // 返回 null = 吞掉（已转给对端）。
            return if (runCatching { handle(c, type, event, cb) }.getOrDefault(false)) null else event
        }
    }

    /**
     * 正负号与 Windows 一致：MouseMove dy > 0 = 向下（mac 的 DeltaY 本就是屏幕坐标、向下为正）；
     * MouseWheel dy > 0 = 向上滚（mac Axis1 正 = 向上，同 Windows WHEEL 正），dx > 0 = 向右（mac Axis2
     * 正 = 向左，取反）。这样触控板 / 滚轮在两边方向不会反。
     */
    private fun handle(c: Cg, type: Int, ev: Pointer, cb: (InputPayload) -> Boolean): Boolean {
        fun field(f: Int) = c.CGEventGetIntegerValueField(ev, f).toInt()
        return when (type) {
            KEY_DOWN, KEY_UP -> key(field(K_KEYCODE), type == KEY_DOWN, cb)
            FLAGS_CHANGED -> flagsChanged(field(K_KEYCODE), c.CGEventGetFlags(ev), cb)
            MOUSE_MOVED, LEFT_DRAGGED, RIGHT_DRAGGED, OTHER_DRAGGED -> {
                // Zero-delta moves are not forwarded and reach the local system; only a forwarded
                // move warps the cursor back to the anchor.
                val dx = field(K_DELTA_X)
                val dy = field(K_DELTA_Y)
                // 吞掉移动事件拦不住 macOS 的光标：转给对端后把它移回锚点（CGWarpMouseCursorPosition 不产生事件）。
                ((dx != 0 || dy != 0) && cb(InputPayload.MouseMove(dx, dy))).also { if (it) anchor?.let(c::CGWarpMouseCursorPosition) }
            }
            LEFT_DOWN, LEFT_UP -> cb(InputPayload.MouseButton(0, type == LEFT_DOWN))
            RIGHT_DOWN, RIGHT_UP -> cb(InputPayload.MouseButton(1, type == RIGHT_DOWN))
            // 其它键只转中键（键号 2），侧键等照常交给本机。
            OTHER_DOWN, OTHER_UP -> field(K_BUTTON_NUMBER) == 2 && cb(InputPayload.MouseButton(2, type == OTHER_DOWN))
            SCROLL_WHEEL -> {
                // Example: a scroll to the right that arrives with Axis2 -3 is sent as dx +3,
                // while Axis1 is sent unchanged as dy.
                val dy = field(K_AXIS1)
                val dx = -field(K_AXIS2)
                // 触控板的零量（惯性尾巴）直接吞掉。
                if (dx == 0 && dy == 0) true else cb(InputPayload.MouseWheel(dx, dy))
            }
            else -> false
        }
    }

    /** flagsChanged 不区分按下/抬起：对应修饰位清零必为抬起，否则按本 keycode 是否已按着翻转。 */
    private fun flagsChanged(kc: Int, flags: Long, cb: (InputPayload) -> Boolean): Boolean {
        // CapsLock 每按一次只来一条，给对端补成一次完整按放。
        if (kc == KC_CAPS_LOCK) return key(kc, true, cb).also { key(kc, false, cb) }
        val mask = FLAG_OF_KEYCODE[kc]
        // A press needs the keycode not yet held and, for mapped keys, its flag bit set. With both
        // Shifts down, releasing right Shift 0x3C still counts as a release while the shared bit
        // stays set, because 0x3C is in macHeld. Keys missing from FLAG_OF_KEYCODE toggle on every
        // event. For CapsLock the press result is returned and the release result is discarded.
        val down = kc !in macHeld && (mask == null || (flags and mask) != 0L)
        if (down) macHeld.add(kc) else macHeld.remove(kc)
        return key(kc, down, cb)
    }

    private fun key(kc: Int, down: Boolean, cb: (InputPayload) -> Boolean): Boolean {
        val hid = InputKeyMap.hidOfMac(kc)
        // The description lambda runs only when the keycode has no HID mapping.
        return mods.capture(hid, down, { "keycode 0x%02X".format(kc) }, cb)
    }

    /**
     * Payloads this Mac cannot express are dropped silently: keys with no keycode, buttons beyond
     * 2, and everything when CoreGraphics is missing. Wheel events go out in line units with dy on
     * the first axis and -dx on the second, undoing the negation in handle.
     */
    override fun inject(payload: InputPayload) {
        val c = cg ?: return
        when (payload) {
            is InputPayload.Key -> {
                // mac keycode 0 就是 A，所以「查不到」要靠往返校验判断。
                val kc = InputKeyMap.macOfHid(payload.code)
                if (InputKeyMap.hidOfMac(kc) != payload.code) return
                post(c, c.CGEventCreateKeyboardEvent(null, kc.toShort(), payload.down))
            }
            is InputPayload.MouseMove -> {
                // Moves are applied to the current cursor position, not to the anchor used during
                // capture.
                val p = location(c)
                p.x += payload.dx
                p.y += payload.dy
                // 有键按着时发 dragged，否则拖拽不生效。
                val b = (0..2).firstOrNull { pressed and (1 shl it) != 0 }
                post(c, c.CGEventCreateMouseEvent(null, if (b == null) MOUSE_MOVED else DRAGGED[b], p, b ?: 0))
            }
            is InputPayload.MouseButton -> {
                val b = payload.button
                if (b !in 0..2) return
                // The mask is updated before posting, so a move that arrives between press and
                // release becomes a drag.
                pressed = if (payload.down) pressed or (1 shl b) else pressed and (1 shl b).inv()
                if (payload.down) {
                    // 连击计数写进 ClickState，双击才认得出来。
                    val now = System.currentTimeMillis()
                    // Only presses advance the count, and a release reuses the latest count. Left
                    // presses 300 ms apart give 1 then 2, while a right press between them resets
                    // the count to 1.
                    clicks = if (b == lastClickButton && now - lastClickAt < DOUBLE_CLICK_MS) clicks + 1 else 1
                    lastClickAt = now
                    lastClickButton = b
                }
                val ev = c.CGEventCreateMouseEvent(null, (if (payload.down) BUTTON_DOWN else BUTTON_UP)[b], location(c), b)
                ev?.let { c.CGEventSetIntegerValueField(it, K_CLICK_STATE, clicks.toLong()) }
                post(c, ev)
            }
            is InputPayload.MouseWheel ->
                post(c, c.CGEventCreateScrollWheelEvent(null, K_SCROLL_UNIT_LINE, 2, payload.dy, -payload.dx))
        }
    }

    /** 当前光标位置（CGEventCreate(NULL) 的位置）。 */
    private fun location(c: Cg): CGPoint.ByValue {
        // If no event can be created, the position falls back to (0, 0).
        val e = c.CGEventCreate(null) ?: return CGPoint.ByValue()
        // The temporary event is released once its location has been copied out by value.
        return c.CGEventGetLocation(e).also { c.CFRelease(e) }
    }

    private fun post(c: Cg, ev: Pointer?) {
        ev ?: return
        // Every injected event carries the mark that the tap callback checks for.
        c.CGEventSetIntegerValueField(ev, K_SOURCE_USER_DATA, INJECTED_MARK)
        c.CGEventPost(K_CG_HID_EVENT_TAP, ev)
        c.CFRelease(ev)
    }

    /**
     * Hands back, and clears, the modifiers seen pressed during capture.
     */
    override fun heldModifierReleases(): List<InputPayload> = mods.releases()

    override fun releaseLocalModifiers() {
        // All eight HID modifiers get a release whatever their state; any with no mac keycode is
        // skipped by inject.
        InputModifierTracker.MODIFIERS.forEach { inject(InputPayload.Key(it, false)) }
    }

    override fun setPanicHandler(handler: () -> Unit) {
        mods.panicHandler = handler
    }

    // ---- JNA 绑定（只绑用到的几个函数；C 的 bool / Boolean 返回值按 Byte 读）----

    interface TapCallback : Callback {
        fun invoke(proxy: Pointer?, type: Int, event: Pointer?, userInfo: Pointer?): Pointer?
    }

    /**
     * Field order matches the C struct; ByValue makes JNA pass and return it by value, as these CG
     * functions take it.
     */
    @Structure.FieldOrder("x", "y")
    open class CGPoint : Structure() {
        @JvmField var x = 0.0
        @JvmField var y = 0.0
        class ByValue : CGPoint(), Structure.ByValue
    }

    private interface Cg : Library {
        fun CGEventTapCreate(tap: Int, place: Int, options: Int, eventsOfInterest: Long, callback: TapCallback, userInfo: Pointer?): Pointer?
        fun CGEventTapEnable(tap: Pointer, enable: Boolean)
        fun CFMachPortCreateRunLoopSource(allocator: Pointer?, port: Pointer, order: Long): Pointer?
        fun CFMachPortInvalidate(port: Pointer)
        fun CFRunLoopGetCurrent(): Pointer
        fun CFRunLoopAddSource(rl: Pointer, source: Pointer, mode: Pointer?)
        fun CFRunLoopRunInMode(mode: Pointer?, seconds: Double, returnAfterSourceHandled: Boolean): Int
        fun CFRunLoopStop(rl: Pointer)
        fun CFStringCreateWithCString(alloc: Pointer?, chars: String, encoding: Long): Pointer?
        fun CFRelease(cf: Pointer)
        fun CGEventGetIntegerValueField(event: Pointer, field: Int): Long
        fun CGEventSetIntegerValueField(event: Pointer, field: Int, value: Long)
        fun CGEventGetFlags(event: Pointer): Long
        fun CGEventCreate(source: Pointer?): Pointer?
        fun CGEventGetLocation(event: Pointer): CGPoint.ByValue
        fun CGEventCreateKeyboardEvent(source: Pointer?, keycode: Short, keyDown: Boolean): Pointer?
        fun CGEventCreateMouseEvent(source: Pointer?, type: Int, location: CGPoint.ByValue, button: Int): Pointer?
        /** C 变参函数：变参部分用 Any，JNA 才会按变参调用约定传（Apple Silicon 上必需）。 */
        fun CGEventCreateScrollWheelEvent(source: Pointer?, units: Int, wheelCount: Int, wheel1: Int, vararg more: Any): Pointer?
        fun CGEventPost(tap: Int, event: Pointer)
        fun CGWarpMouseCursorPosition(newCursorPosition: CGPoint.ByValue): Int
        fun CGSetLocalEventsSuppressionInterval(seconds: Double): Int
        fun CGPreflightListenEventAccess(): Byte
        fun CGRequestListenEventAccess(): Byte
        fun CGPreflightPostEventAccess(): Byte
        fun CGRequestPostEventAccess(): Byte
    }

    private interface Ax : Library {
        fun AXIsProcessTrusted(): Byte
    }

    private companion object {
        /** 懒加载：只有真用到时才加载；其它系统上加载失败得 null，不会抛。 */
        val cg: Cg? by lazy { runCatching { Native.load("CoreGraphics", Cg::class.java) }.getOrNull() }
        val ax: Ax? by lazy { runCatching { Native.load("ApplicationServices", Ax::class.java) }.getOrNull() }

        const val K_CG_HID_EVENT_TAP = 0
        const val K_CG_SESSION_EVENT_TAP = 1
        const val K_CG_HEAD_INSERT = 0
        const val K_UTF8 = 0x0800_0100L
        /**
         * Converted to Int so it compares directly with the callback's type argument.
         */
        const val K_CG_EVENT_TAP_DISABLED_BY_TIMEOUT = 0xFFFFFFFE.toInt()

        const val LEFT_DOWN = 1
        const val LEFT_UP = 2
        const val RIGHT_DOWN = 3
        const val RIGHT_UP = 4
        const val MOUSE_MOVED = 5
        const val LEFT_DRAGGED = 6
        const val RIGHT_DRAGGED = 7
        const val KEY_DOWN = 10
        const val KEY_UP = 11
        const val FLAGS_CHANGED = 12
        const val SCROLL_WHEEL = 22
        const val OTHER_DOWN = 25
        const val OTHER_UP = 26
        const val OTHER_DRAGGED = 27
        /**
         * One bit per event type: LEFT_DOWN 1 sets bit 1 (0x2) and SCROLL_WHEEL 22 sets bit 22.
         */
        val EVENT_MASK = listOf(
            LEFT_DOWN, LEFT_UP, RIGHT_DOWN, RIGHT_UP, MOUSE_MOVED, LEFT_DRAGGED, RIGHT_DRAGGED,
            KEY_DOWN, KEY_UP, FLAGS_CHANGED, SCROLL_WHEEL, OTHER_DOWN, OTHER_UP, OTHER_DRAGGED,
        ).fold(0L) { m, t -> m or (1L shl t) }
        /** 按键号（0 左 / 1 右 / 2 中）索引的事件类型。 */
        val BUTTON_DOWN = intArrayOf(LEFT_DOWN, RIGHT_DOWN, OTHER_DOWN)
        val BUTTON_UP = intArrayOf(LEFT_UP, RIGHT_UP, OTHER_UP)
        val DRAGGED = intArrayOf(LEFT_DRAGGED, RIGHT_DRAGGED, OTHER_DRAGGED)

        // CGEventField
        const val K_CLICK_STATE = 1
        const val K_BUTTON_NUMBER = 3
        const val K_DELTA_X = 4
        const val K_DELTA_Y = 5
        const val K_KEYCODE = 9
        const val K_AXIS1 = 11
        const val K_AXIS2 = 12
        const val K_SOURCE_USER_DATA = 42
        /** 本机注入事件的标记（写进 kCGEventSourceUserData）。 */
        const val INJECTED_MARK = 0x534F4C4CL
        const val K_SCROLL_UNIT_LINE = 1
        /**
         * In inject, presses of the same button closer together than this count as repeated
         * clicks.
         */
        const val DOUBLE_CLICK_MS = 500
        /** 系统默认的本机事件压制时长（秒），停止捕获时恢复。 */
        const val DEFAULT_SUPPRESSION_S = 0.25

        const val KC_CAPS_LOCK = 0x39
        /** 修饰键 keycode → CGEventFlags 里对应的位（Cmd / Shift / Option / Control，左右共用一位）。 */
        val FLAG_OF_KEYCODE = mapOf(
            0x37 to 0x10_0000L, 0x36 to 0x10_0000L,
            0x38 to 0x02_0000L, 0x3C to 0x02_0000L,
            0x3A to 0x08_0000L, 0x3D to 0x08_0000L,
            0x3B to 0x04_0000L, 0x3E to 0x04_0000L,
        )
    }
}
