/*
 * Intercepts Ctrl+V on Windows through a low-level keyboard hook, so that a newer clipboard pushed
 * by the peer is pulled in before the target app pastes. setEnabled runs start() on a short-lived
 * daemon thread, and start() launches a dedicated message-loop thread. That loop receives
 * MSG_ENABLE thread messages that install or remove the hook. The hook callback tracks Ctrl state
 * and, on V with Ctrl held, asks maybeIntercept whether to swallow the key. When it does, a
 * background thread pulls the clipboard and then replays Ctrl+V through SendInput, while
 * selfInjecting makes the hook ignore those synthetic keys.
 */
package com.sollevio.core

import com.sun.jna.Callback
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.Union
import com.sun.jna.win32.StdCallLibrary
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Windows 键盘钩子：按住 Ctrl 时按 V，若对端最近一次推送的剪贴板比本机最近一次复制更新，
 * 就先把完整内容拉回本机剪贴板，再补发一次 Ctrl+V，让目标应用粘到真实数据。
 *
 * 仅 Windows 生效；其它平台上 [setEnabled] 开启时不做任何事。
 */
class PasteInterceptor(
    private val configProvider: () -> AppConfig,
    private val clipboard: ClipboardSync,
) {
    /**
     * Desired on/off state, and also the hook thread's loop condition, so clearing it ends the
     * loop after the next message arrives.
     */
    @Volatile private var enabled = false
    /**
     * Any Ctrl key-down sets this and any Ctrl key-up clears it, so releasing one Ctrl clears it
     * even while the other is still held.
     */
    @Volatile private var ctrlDown = false
    /**
     * True while replayPaste sends its keys and for 120 ms afterwards; the hook then only chains,
     * so the replayed Ctrl+V is never intercepted again.
     */
    @Volatile private var selfInjecting = false

    // 上一次拦截的时间：800ms 内再按 Ctrl+V 直接透传。
    @Volatile private var lastInterceptAt: Long = 0
    // 拉取失败后，在此时间戳之前直接透传
    @Volatile private var passThroughUntil: Long = 0

    // 钩子安装/卸载必须与 GetMessage 循环同线程，用一个专属线程承载
    @Volatile private var threadId: Int = 0
    /**
     * The current hook thread; while it is non-null, start() returns at once.
     */
    @Volatile private var loop: Thread? = null
    /**
     * Touched only on the hook thread, inside the loop and its finally block.
     */
    private var kbHook: Pointer? = null

    /**
     * Counts swallowed Ctrl+V presses, whether or not the pull later succeeds.
     */
    @Volatile var interceptCount: Long = 0
        private set

    /**
     * Reports only whether the OS is Windows, not whether a hook is installed.
     */
    val available: Boolean get() = isWindows

    /** 拦截开关：开启就安装钩子（若未装），关闭就卸载（若已装）。幂等。 */
    fun setEnabled(on: Boolean) {
        if (on == enabled) return
        enabled = on
        if (!on) {
            stop()
            return
        }
        // Off Windows the flag is recorded as on, but nothing is installed.
        if (!isWindows) return
        // start() can wait up to 3 s for the hook thread, so it runs on its own daemon thread and
        // does not block the caller.
        Thread(
            { start() },
            "ds-paste-hook-starter"
        ).apply {
            isDaemon = true
        }.start()
    }

    private fun start() {
        if (loop != null) return
        // Released once the hook thread has a message queue and a saved id, so the MSG_ENABLE post
        // below has a valid target.
        val latch = CountDownLatch(1)
        val t = Thread({
            val msg = MSG()
            // 强制创建消息队列（PostThreadMessage 才不会因为队列不存在而失败）
            u32.PeekMessageW(msg, null, 0, 0, PM_NOREMOVE)
            // stop() and the enable post address the loop by this id.
            threadId = k32.GetCurrentThreadId()
            latch.countDown()
            try {
                while (enabled) {
                    // Blocks until a thread message arrives; 0 (WM_QUIT) and -1 (error) both end
                    // the loop.
                    val ret = u32.GetMessageW(msg, null, 0, 0)
                    if (ret <= 0) break
                    if (msg.message == MSG_ENABLE) {
                        // An enable request while a hook already exists does nothing, so a
                        // duplicate post never installs a second hook.
                        if (msg.wParam == 1L && kbHook == null) {
                            kbHook = u32.SetWindowsHookExW(WH_KEYBOARD_LL, kbProc, null, 0)
                            if (kbHook == null) {
                                // 装钩失败：关闭开关并退出线程
                                enabled = false
                                // Returning still runs the finally block, which resets threadId to
                                // 0 and clears loop.
                                return@Thread
                            }
                        } else if (msg.wParam == 0L) {
                            // Errors while unhooking are swallowed, so the quit message below is
                            // still posted.
                            kbHook?.let { runCatching { u32.UnhookWindowsHookEx(it) } }
                            kbHook = null
                            // 投递 WM_QUIT 让 GetMessageW 返回 0，结束循环
                            u32.PostThreadMessageW(threadId, WM_QUIT, 0, 0)
                        }
                    }
                }
            } finally {
                // Runs on every exit: WM_QUIT, a GetMessageW error, or enabled turning false.
                kbHook?.let { runCatching { u32.UnhookWindowsHookEx(it) } }
                kbHook = null
                // 只清自己这一轮：开关快速关了又开时，新线程已记下的 id 不能被旧线程清掉；
                // 装钩失败退出时清掉 loop，下次开启才会重新起线程装钩
                if (threadId == k32.GetCurrentThreadId()) threadId = 0
                if (loop === Thread.currentThread()) loop = null
            }
        }, "ds-paste-hook").apply { isDaemon = true }
        // Set before the thread starts, so the identity check in its finally block can match.
        loop = t
        t.start()
        // On timeout no enable message is posted, so this call installs no hook.
        if (!latch.await(3, TimeUnit.SECONDS)) return
        // 线程就绪后通知它装钩
        u32.PostThreadMessageW(threadId, MSG_ENABLE, 1, 0)
    }

    private fun stop() {
        // Posts only when a hook thread has reported its id; that thread then unhooks and quits by
        // itself.
        threadId.takeIf { it != 0 }?.let {
            u32.PostThreadMessageW(it, MSG_ENABLE, 0, 0)
        }
        // Cleared at once so that a quick re-enable is not blocked by the loop check in start().
        loop = null
    }

    // 低层钩子回调: 跑在装钩消息线程上
    private val kbProc = LowLevelProc { nCode, wParam, lParam ->
        if (nCode >= 0 && lParam != null && !selfInjecting) {
            // lParam points at the native KBDLLHOOKSTRUCT; read() copies its fields into this
            // object.
            val kb = KBDLLHOOKSTRUCT(lParam).apply { read() }
            // SYS key messages are handled like plain ones, so Ctrl state stays right when Windows
            // reports keys as system keys.
            when (wParam) {
                WM_KEYDOWN, WM_SYSKEYDOWN -> {
                    when (kb.vkCode) {
                        VK_CTRL, VK_LCTRL, VK_RCTRL -> ctrlDown = true
                        // 拦截下的 V 按下吞掉（返回 1），目标应用只收到拉取后补发的那次 Ctrl+V。
                        VK_V -> if (ctrlDown && maybeIntercept()) return@LowLevelProc 1
                    }
                }
                WM_KEYUP, WM_SYSKEYUP -> if (kb.vkCode.let { it == VK_CTRL || it == VK_LCTRL || it == VK_RCTRL }) {
                    ctrlDown = false
                }
            }
        }
        // Every other event, the pass-through cases and the replayed keys are chained.
        u32.CallNextHookEx(null, nCode, wParam, lParam)
    }

    /** 决定是否拦截当前的 Ctrl+V：拦截（返回 true）→ 后台拉取内容并在完成后补发；透传（返回 false）→ 不做任何事。 */
    private fun maybeIntercept(): Boolean {
        // 800ms 内只拦截一次
        val now = System.currentTimeMillis()
        // Example: an interception at t=1000 lets every Ctrl+V before t=1800 pass through, and
        // because the stamp is taken before the pull starts, a slow pull stays covered.
        if (now < lastInterceptAt + 800) return false
        // After a pull fails at t=5000, every Ctrl+V passes through until t=10000.
        if (now < passThroughUntil) return false
        // Config is read afresh on every keypress, so changes apply without reinstalling the hook.
        if (!configProvider().clipboardPasteFetch) return false
        // 共享剪贴板没开时不拦截
        if (!configProvider().clipboardSync) return false
        // 取对端最新推送的剪贴板元信息，没有就不拦截
        val meta = clipboard.freshestRemoteMeta() ?: return false
        // Equal timestamps pass through too; only a strictly newer remote push is fetched.
        if (meta.ts <= clipboard.lastLocalCopyTs()) return false // 本机复制的内容更新，无需拉取
        lastInterceptAt = now // 在后台拉取期间占住窗口，防止并发触发
        interceptCount++
        // 在后台线程拉内容，避免阻塞钩子回调
        Thread(
            {
                // An exception counts as a failure, just like a false result.
                val ok = runCatching { clipboard.pullAndApply() }.getOrDefault(false)
                if (!ok) passThroughUntil = System.currentTimeMillis() + 5_000
                // 原按键已吞掉，拉取失败也补发，目标应用照常粘贴本机剪贴板。
                replayPaste()
            },
            "ds-paste-pull"
        ).apply { isDaemon = true }.start()
        // Only this V key-down is swallowed; the user's V key-up is still chained.
        return true
    }

    private fun replayPaste() {
        // Set before any SendInput, so the hook does not treat the synthetic keys as a new Ctrl+V.
        selfInjecting = true
        try {
            // Ctrl down, V down, a 15 ms pause, V up, Ctrl up: four separate single-event
            // SendInput calls.
            u32.apply { sendKey(this, VK_CTRL, up = false); sendKey(this, VK_V, up = false); Thread.sleep(15); sendKey(this, VK_V, up = true); sendKey(this, VK_CTRL, up = true) }
        } catch (e: Throwable) {
            // 补发失败：内容已在剪贴板，用户可手动再按一次粘贴
        } finally {
            // During these 120 ms the hook also ignores real keystrokes.
            Thread.sleep(120)
            selfInjecting = false
        }
    }

    private fun sendKey(u: User32, vk: Int, up: Boolean) {
        // Scan, time and extra stay 0; flags is 0 for a press and KEYEVENTF_KEYUP for a release.
        val ki = KeybdInput().apply { this.vk = vk.toShort(); flags = if (up) KEYEVENTF_KEYUP else 0 }
        val input = Input().apply { type = INPUT_KEYBOARD }
        // Selects the union member that JNA writes; write() on the union and then on the outer
        // structure copies the fields to native memory before SendInput reads them.
        input.input.setType(KeybdInput::class.java)
        input.input.ki = ki
        input.input.write()
        input.write()
        // cbSize is one INPUT's size, which depends on the union padding below.
        u.SendInput(1, arrayOf(input), input.size())
    }

    private interface User32 : StdCallLibrary {
        /**
         * A null result makes the loop disable interception and exit.
         */
        fun SetWindowsHookExW(idHook: Int, lpfn: LowLevelProc, hMod: Pointer?, dwThreadId: Int): Pointer?
        fun UnhookWindowsHookEx(hhk: Pointer?): Boolean
        fun CallNextHookEx(hhk: Pointer?, nCode: Int, wParam: Int, lParam: Pointer?): Int
        fun SendInput(cInputs: Int, pInputs: Array<Input>?, cbSize: Int): Int
        fun GetMessageW(lpMsg: MSG, hWnd: Pointer?, wMsgFilterMin: Int, wMsgFilterMax: Int): Int
        fun PeekMessageW(lpMsg: MSG, hWnd: Pointer?, wMsgFilterMin: Int, wMsgFilterMax: Int, wRemoveMsg: Int): Boolean
        fun PostThreadMessageW(idThread: Int, msg: Int, wParam: Long, lParam: Long): Boolean
    }

    private interface Kernel32 : StdCallLibrary {
        fun GetCurrentThreadId(): Int
    }

    /**
     * kbProc is held as a field, so the callback object stays reachable for as long as this
     * interceptor does.
     */
    fun interface LowLevelProc : Callback {
        fun invoke(nCode: Int, wParam: Int, lParam: Pointer?): Int
    }

    /**
     * JNA lays the fields out in this order, so it must match the native structure.
     */
    @Structure.FieldOrder("vkCode", "scanCode", "flags", "time", "dwExtraInfo")
    class KBDLLHOOKSTRUCT @JvmOverloads constructor(p: Pointer? = null) : Structure(p) {
        @JvmField var vkCode: Int = 0
        @JvmField var scanCode: Int = 0
        @JvmField var flags: Int = 0
        @JvmField var time: Int = 0
        @JvmField var dwExtraInfo: Pointer? = null
    }

    /**
     * vk and scan are 16-bit, followed by flags, time and a pointer-sized extra field.
     */
    @Structure.FieldOrder("vk", "scan", "flags", "time", "extra")
    class KeybdInput : Structure() {
        @JvmField var vk: Short = 0
        @JvmField var scan: Short = 0
        @JvmField var flags: Int = 0
        @JvmField var time: Int = 0
        @JvmField var extra: Pointer? = null
    }

    /**
     * type must be INPUT_KEYBOARD for SendInput to read the ki member.
     */
    @Structure.FieldOrder("type", "input")
    class Input : Structure() {
        @JvmField var type: Int = 0
        @JvmField var input: InputUnion = InputUnion()
    }

    class InputUnion : Union() {
        @JvmField var ki: KeybdInput = KeybdInput()
        // 占位：联合体须与最大的成员 MOUSEINPUT 同大，SendInput 才认 cbSize（64 位 40 字节的 INPUT）
        @JvmField var mi: ByteArray = ByteArray(if (Native.POINTER_SIZE == 8) 32 else 24)
    }

    @Structure.FieldOrder("hwnd", "message", "wParam", "lParam", "time", "pt")
    class MSG : Structure() {
        @JvmField var hwnd: Pointer? = null
        @JvmField var message: Int = 0
        /**
         * Carries the enable flag that the loop reads: 1 installs the hook, 0 removes it.
         */
        @JvmField var wParam: Long = 0
        @JvmField var lParam: Long = 0
        @JvmField var time: Int = 0
        @JvmField var pt: POINT = POINT()
    }

    @Structure.FieldOrder("x", "y")
    class POINT : Structure() {
        @JvmField var x: Int = 0
        @JvmField var y: Int = 0
    }

    private companion object {
        /**
         * Loaded lazily, so off Windows user32 is never touched: stop() calls it only once a
         * thread id exists.
         */
        val u32: User32 by lazy { Native.load("user32", User32::class.java) }
        val k32: Kernel32 by lazy { Native.load("kernel32", Kernel32::class.java) }

        /**
         * Evaluated once; a missing os.name counts as not Windows.
         */
        val isWindows: Boolean = System.getProperty("os.name").orEmpty().contains("Windows", ignoreCase = true)

        const val WH_KEYBOARD_LL = 13
        const val WM_KEYDOWN = 0x0100
        const val WM_KEYUP = 0x0101
        const val WM_SYSKEYDOWN = 0x0104
        const val WM_SYSKEYUP = 0x0105
        const val WM_USER = 0x0400
        const val WM_QUIT = 0x0012
        const val PM_NOREMOVE = 0x0000
        const val INPUT_KEYBOARD = 1
        const val KEYEVENTF_KEYUP = 0x0002
        const val VK_CTRL = 0x11
        const val VK_LCTRL = 0xA2
        const val VK_RCTRL = 0xA3
        const val VK_V = 0x56
        /**
         * A private thread-message number above WM_USER, distinct from system message numbers.
         */
        const val MSG_ENABLE = WM_USER + 210
    }
}
