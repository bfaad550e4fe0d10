package com.sollevio.core

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.Union
import com.sun.jna.win32.StdCallLibrary
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Windows 键鼠捕获/注入（纯 JNA）：低层键盘 + 鼠标钩子捕获，SendInput 注入。
 *
 * 钩子装在专属消息线程上（同 [PasteInterceptor]）：装钩、GetMessageW 循环、卸钩都在这个线程里，
 * [stopCapture] 投递 WM_QUIT 让循环结束并卸钩。带「注入」标记的事件一律放过，
 * 所以本机注入的事件不会又被捕获回去。
 */
class WindowsInputGateway : InputGateway {

    @Volatile private var onEvent: ((InputPayload) -> Boolean)? = null
    @Volatile private var hooked = false
    @Volatile private var threadId = 0
    @Volatile private var loop: Thread? = null
    @Volatile private var failure = ""
    private val mods = InputModifierTracker()

    // 捕获开始时把光标放到主屏中央：每次移动按与它的差值上报，并吞掉移动让光标停在原地。
    // 不在原处锚定：靠边时朝边的移动会被桌面边界截断，差值变小或为 0。
    private var anchorX = 0
    private var anchorY = 0
    // 高精度滚轮 / 触控板一次不足 120，攒够一格再上报。
    private var wheelX = 0
    private var wheelY = 0

    override val available: Boolean get() = isWindows
    override val capturing: Boolean get() = hooked

    override val unmappedCount: Long get() = mods.unmappedCount
    override val lastUnmapped: String get() = mods.lastUnmapped

    override fun diagnosis(): String = failure

    override fun requestPermission(): Boolean = true

    override fun startCapture(onEvent: (InputPayload) -> Boolean): Boolean {
        if (!isWindows) return false
        this.onEvent = onEvent
        if (hooked) return true
        mods.clear()
        wheelX = 0
        wheelY = 0
        anchorX = u32.GetSystemMetrics(SM_CXSCREEN) / 2
        anchorY = u32.GetSystemMetrics(SM_CYSCREEN) / 2
        u32.SetCursorPos(anchorX, anchorY)
        val ready = CountDownLatch(1)
        loop = Thread({ hookLoop(ready) }, "ds-input-hook").apply { isDaemon = true; start() }
        ready.await(3, TimeUnit.SECONDS)
        return hooked
    }

    override fun stopCapture() {
        onEvent = null
        val id = threadId
        if (id != 0) u32.PostThreadMessageW(id, WM_QUIT, 0, 0)
        // 等消息线程卸完钩再返回（急停回调在别的线程里调这里，不会自己等自己）。
        loop?.takeIf { it != Thread.currentThread() }?.join(1000)
        loop = null
    }

    /** 消息线程：装两个钩子，跑 GetMessageW 循环直到 WM_QUIT，最后卸钩。 */
    private fun hookLoop(ready: CountDownLatch) {
        // MSG 只当缓冲区用，不读内容；64 位 MSG 为 48 字节。
        val msg = Memory(64)
        var kb: Pointer? = null
        var ms: Pointer? = null
        try {
            // 先强制建好消息队列，PostThreadMessageW 才不会因队列不存在而失败。
            u32.PeekMessageW(msg, null, 0, 0, PM_NOREMOVE)
            threadId = k32.GetCurrentThreadId()
            val mod = k32.GetModuleHandleW(null)
            kb = u32.SetWindowsHookExW(WH_KEYBOARD_LL, kbProc, mod, 0)
            if (kb != null) ms = u32.SetWindowsHookExW(WH_MOUSE_LL, msProc, mod, 0)
            if (kb == null || ms == null) {
                failure = "系统拒绝安装键鼠钩子（SetWindowsHookEx 错误码 ${Native.getLastError()}），无法捕获本机键鼠。" +
                    "若有安全软件拦截，请放行 SolleVio 后重试。"
                return
            }
            failure = ""
            hooked = true
            ready.countDown()
            while (u32.GetMessageW(msg, null, 0, 0) > 0) { /* 钩子回调在这个循环里被调用 */ }
        } finally {
            hooked = false
            kb?.let { runCatching { u32.UnhookWindowsHookEx(it) } }
            ms?.let { runCatching { u32.UnhookWindowsHookEx(it) } }
            threadId = 0
            ready.countDown()
        }
    }

    private val kbProc = HookProc { n, w, l -> dispatch(n, w, l, 8, LLKHF_INJECTED, ::onKey) }
    private val msProc = HookProc { n, w, l -> dispatch(n, w, l, 12, LLMHF_INJECTED, ::onMouse) }

    /** 钩子公共部分：跳过注入事件；处理函数返回 true = 已转给对端，返回 1 吞掉，否则交给下一个钩子。 */
    private fun dispatch(
        n: Int, w: Long, l: Pointer?, flagsOffset: Long, injectedBit: Int,
        handle: (Int, Pointer, (InputPayload) -> Boolean) -> Boolean,
    ): Long {
        val cb = onEvent
        val swallow = n >= 0 && l != null && cb != null && (l.getInt(flagsOffset) and injectedBit) == 0 &&
            runCatching { handle(w.toInt(), l, cb) }.getOrDefault(false)
        return if (swallow) 1 else u32.CallNextHookEx(null, n, w, l)
    }

    /** KBDLLHOOKSTRUCT：vkCode @0，flags @8。 */
    private fun onKey(msg: Int, l: Pointer, cb: (InputPayload) -> Boolean): Boolean {
        val down = when (msg) {
            WM_KEYDOWN, WM_SYSKEYDOWN -> true
            WM_KEYUP, WM_SYSKEYUP -> false
            else -> return false
        }
        val vk = l.getInt(0)
        val hid = InputKeyMap.hidOfVk(vk)
        return mods.capture(hid, down, { "VK 0x%02X".format(vk) }, cb)
    }

    /** MSLLHOOKSTRUCT：pt.x @0，pt.y @4，mouseData @8（滚轮量在高 16 位，有符号），flags @12。 */
    private fun onMouse(msg: Int, l: Pointer, cb: (InputPayload) -> Boolean): Boolean {
        val data = l.getInt(8) shr 16
        return when (msg) {
            WM_MOUSEMOVE -> {
                val x = l.getInt(0)
                val y = l.getInt(4)
                if (x == anchorX && y == anchorY) return false
                // 吞掉 = 光标留在原处；没吞（本机照常用）就以新位置为基准。
                cb(InputPayload.MouseMove(x - anchorX, y - anchorY)).also { if (!it) { anchorX = x; anchorY = y } }
            }
            WM_MOUSEWHEEL -> wheel(0, data, cb)
            WM_MOUSEHWHEEL -> wheel(data, 0, cb)
            else -> BUTTONS[msg]?.let { (button, down) -> cb(InputPayload.MouseButton(button, down)) } ?: false
        }
    }

    /** 120 = 一格；正数：竖向为向上、横向为向右。不足一格时先攒着并吞掉。 */
    private fun wheel(dx: Int, dy: Int, cb: (InputPayload) -> Boolean): Boolean {
        wheelX += dx
        wheelY += dy
        val nx = wheelX / WHEEL_DELTA
        val ny = wheelY / WHEEL_DELTA
        wheelX -= nx * WHEEL_DELTA
        wheelY -= ny * WHEEL_DELTA
        return if (nx == 0 && ny == 0) true else cb(InputPayload.MouseWheel(nx, ny))
    }

    override fun inject(payload: InputPayload) {
        if (!isWindows) return
        when (payload) {
            is InputPayload.Key -> {
                val vk = InputKeyMap.vkOfHid(payload.code)
                if (vk == 0) return
                val flags = (if (payload.down) 0 else KEYEVENTF_KEYUP) or (if (vk in EXTENDED) KEYEVENTF_EXTENDEDKEY else 0)
                send(Input(INPUT_KEYBOARD).apply {
                    u.setType(KeybdInput::class.java)
                    u.ki.vk = vk.toShort()
                    u.ki.flags = flags
                })
            }
            is InputPayload.MouseMove -> mouse(MOUSEEVENTF_MOVE, payload.dx, payload.dy)
            is InputPayload.MouseButton -> {
                // 按下位：左 0x02、右 0x08、中 0x20；对应的抬起位都是按下位左移一位。
                val downFlag = BUTTON_DOWN_FLAGS.getOrNull(payload.button) ?: return
                mouse(if (payload.down) downFlag else downFlag shl 1)
            }
            is InputPayload.MouseWheel -> {
                if (payload.dy != 0) mouse(MOUSEEVENTF_WHEEL, data = payload.dy * WHEEL_DELTA)
                if (payload.dx != 0) mouse(MOUSEEVENTF_HWHEEL, data = payload.dx * WHEEL_DELTA)
            }
        }
    }

    private fun mouse(flags: Int, dx: Int = 0, dy: Int = 0, data: Int = 0) = send(Input(INPUT_MOUSE).apply {
        u.setType(MouseInput::class.java)
        u.mi.dx = dx
        u.mi.dy = dy
        u.mi.mouseData = data
        u.mi.flags = flags
    })

    private fun send(input: Input) {
        u32.SendInput(1, input, input.size())
    }

    override fun heldModifierReleases(): List<InputPayload> = mods.releases()

    override fun releaseLocalModifiers() {
        InputModifierTracker.MODIFIERS.forEach { inject(InputPayload.Key(it, false)) }
    }

    override fun setPanicHandler(handler: () -> Unit) {
        mods.panicHandler = handler
    }

    // ---- JNA 绑定（只绑用到的几个函数）----

    /** 低层钩子回调；WPARAM / LRESULT 按 64 位 Windows 映射为 Long。 */
    fun interface HookProc : StdCallLibrary.StdCallCallback {
        fun invoke(nCode: Int, wParam: Long, lParam: Pointer?): Long
    }

    private interface User32 : StdCallLibrary {
        fun SetWindowsHookExW(idHook: Int, lpfn: HookProc, hMod: Pointer?, dwThreadId: Int): Pointer?
        fun UnhookWindowsHookEx(hhk: Pointer): Boolean
        fun CallNextHookEx(hhk: Pointer?, nCode: Int, wParam: Long, lParam: Pointer?): Long
        fun GetMessageW(lpMsg: Pointer, hWnd: Pointer?, wMsgFilterMin: Int, wMsgFilterMax: Int): Int
        fun PeekMessageW(lpMsg: Pointer, hWnd: Pointer?, wMsgFilterMin: Int, wMsgFilterMax: Int, wRemoveMsg: Int): Boolean
        fun PostThreadMessageW(idThread: Int, msg: Int, wParam: Long, lParam: Long): Boolean
        fun GetSystemMetrics(nIndex: Int): Int
        fun SetCursorPos(x: Int, y: Int): Boolean
        fun SendInput(cInputs: Int, pInputs: Input, cbSize: Int): Int
    }

    private interface Kernel32 : StdCallLibrary {
        fun GetCurrentThreadId(): Int
        fun GetModuleHandleW(lpModuleName: String?): Pointer?
    }

    @Structure.FieldOrder("dx", "dy", "mouseData", "flags", "time", "extra")
    class MouseInput : Structure() {
        @JvmField var dx = 0
        @JvmField var dy = 0
        @JvmField var mouseData = 0
        @JvmField var flags = 0
        @JvmField var time = 0
        @JvmField var extra: Pointer? = null
    }

    @Structure.FieldOrder("vk", "scan", "flags", "time", "extra")
    class KeybdInput : Structure() {
        @JvmField var vk: Short = 0
        @JvmField var scan: Short = 0
        @JvmField var flags = 0
        @JvmField var time = 0
        @JvmField var extra: Pointer? = null
    }

    /** 联合体按最大成员 MOUSEINPUT 定大小：64 位下 INPUT 共 40 字节，SendInput 的 cbSize 必须与之一致。 */
    class InputUnion : Union() {
        @JvmField var mi = MouseInput()
        @JvmField var ki = KeybdInput()
    }

    @Structure.FieldOrder("type", "u")
    class Input(@JvmField var type: Int = 0) : Structure() {
        @JvmField var u = InputUnion()
    }

    private companion object {
        /** 只在 Windows 分支里才会碰到，其它系统上永不加载 user32 / kernel32。 */
        val u32: User32 by lazy { Native.load("user32", User32::class.java) }
        val k32: Kernel32 by lazy { Native.load("kernel32", Kernel32::class.java) }

        val isWindows = System.getProperty("os.name").orEmpty().lowercase().contains("win")

        const val SM_CXSCREEN = 0
        const val SM_CYSCREEN = 1
        const val WH_KEYBOARD_LL = 13
        const val WH_MOUSE_LL = 14
        const val LLKHF_INJECTED = 0x10
        const val LLMHF_INJECTED = 0x01
        const val WM_QUIT = 0x0012
        const val PM_NOREMOVE = 0
        const val WM_KEYDOWN = 0x0100
        const val WM_KEYUP = 0x0101
        const val WM_SYSKEYDOWN = 0x0104
        const val WM_SYSKEYUP = 0x0105
        const val WM_MOUSEMOVE = 0x0200
        const val WM_MOUSEWHEEL = 0x020A
        const val WM_MOUSEHWHEEL = 0x020E
        const val WHEEL_DELTA = 120

        /** 鼠标键消息 → (键号 0 左 / 1 右 / 2 中, 是否按下)。 */
        val BUTTONS = mapOf(
            0x0201 to (0 to true), 0x0202 to (0 to false),
            0x0204 to (1 to true), 0x0205 to (1 to false),
            0x0207 to (2 to true), 0x0208 to (2 to false),
        )

        const val INPUT_MOUSE = 0
        const val INPUT_KEYBOARD = 1
        const val KEYEVENTF_EXTENDEDKEY = 0x0001
        const val KEYEVENTF_KEYUP = 0x0002
        const val MOUSEEVENTF_MOVE = 0x0001
        const val MOUSEEVENTF_WHEEL = 0x0800
        const val MOUSEEVENTF_HWHEEL = 0x1000
        val BUTTON_DOWN_FLAGS = listOf(0x0002, 0x0008, 0x0020)

        /** 需带 EXTENDEDKEY 注入的键（方向、导航、右 Ctrl/Alt、Win、菜单、小键盘 /、NumLock），否则会被当成小键盘键。 */
        val EXTENDED = setOf(0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x28, 0x2D, 0x2E, 0x5B, 0x5C, 0x5D, 0x6F, 0x90, 0xA3, 0xA5)
    }
}
