/*
 * Registers Windows global hotkeys through JNA calls into user32 and kernel32, using one daemon
 * pump thread that owns a message queue. register starts that thread when none exists and waits on
 * a latch until the thread has recorded its id. It then posts a private message carrying the id,
 * modifiers and key, and the pump calls RegisterHotKey itself and stores the outcome in results,
 * which isRegistered reads. A WM_HOTKEY on that thread runs the stored action on a new daemon
 * thread unless HotkeyGate is suspended, and dispose posts WM_QUIT and clears threadId so a later
 * register starts a fresh pump.
 */
package com.sollevio.core

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.win32.StdCallLibrary
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Windows 全局热键（纯 JNA，无 native 库）。
 *
 * `RegisterHotKey` 必须在注册它的同一个线程上拿消息，所以起一个后台消息线程做泵：
 * 注册/注销指令通过 `PostThreadMessageW` 投递到该线程执行，热键消息（`WM_HOTKEY`）
 * 在同线程回来后把对应 action 抛到新线程里执行。
 *
 * 没有「辅助功能」这种权限，所以 `diagnosis()` 返回空串。
 * 也不需要单独占用主线程——专用线程即可。
 */
class WindowsHotkeyController : HotkeyController {

    /**
     * Actions keyed by hotkey id; callers write it in register and unregister while the pump
     * thread reads it in fire, so it must be a concurrent map.
     */
    private val actions = ConcurrentHashMap<Int, () -> Unit>()
    /**
     * RegisterHotKey outcome per id, written and removed only on the pump thread; an id stays
     * absent until its queued register message is handled, so isRegistered can be false just after
     * register returned true.
     */
    private val results = ConcurrentHashMap<Int, Boolean>()

    /**
     * Win32 id of the current pump thread; 0 means there is no pump, and unregister and dispose
     * skip posting in that case.
     */
    @Volatile private var threadId: Int = 0
    @Volatile private var loop: Thread? = null
    /** 每个泵线程一把新闸，见 [startLoop] */
    @Volatile private var ready = CountDownLatch(1)

    override fun requestPermission(): Boolean = true

    override fun diagnosis(): String = ""

    override fun register(id: Int, modifiers: Int, key: Int, action: () -> Unit): Boolean {
        // On other systems nothing is stored and no thread is started.
        if (!isWindows) return false
        if (loop == null) startLoop()
        actions[id] = action
        // threadId is only valid once the pump has counted down this latch. The latch is released
        // once per pump thread and then stays open, so later calls return at once.
        if (!ready.await(3, TimeUnit.SECONDS)) return false
        // 把 modifiers / key 打包进 lParam，在泵线程里真正注册。
        val lParam = ((modifiers.toLong() and 0xFFFF) shl 16) or (key.toLong() and 0xFFFF)
        // Example: modifiers MOD_CONTROL or MOD_SHIFT = 0x0006 and key 0x41 pack into lParam
        // 0x00060041, which the pump splits back with shr 16 and and 0xFFFF; true here only means
        // the message was queued, not that the hotkey was accepted.
        return User32.INSTANCE.PostThreadMessageW(threadId, MSG_REGISTER, id.toLong(), lParam)
    }

    override fun unregister(id: Int) {
        actions.remove(id)
        if (threadId == 0) return
        User32.INSTANCE.PostThreadMessageW(threadId, MSG_UNREGISTER, id.toLong(), 0)
    }

    override fun isRegistered(id: Int): Boolean = results[id] == true

    override fun dispose() {
        // Iterates a snapshot of the registered ids; each posted unregister sits in the queue
        // ahead of the WM_QUIT posted below, so the pump handles it before the loop ends.
        results.keys.toList().forEach { unregister(it) }
        actions.clear()
        if (threadId != 0) User32.INSTANCE.PostThreadMessageW(threadId, WM_QUIT, 0, 0)
        // Clearing loop and threadId lets the next register start a new pump with a fresh latch.
        loop = null
        threadId = 0
    }

    private fun startLoop() {
        // dispose 后再注册会起新泵线程：换一把新闸，等它记下自己的 id 再投递
        ready = CountDownLatch(1)
        loop = Thread {
            val msg = MSG()
            // 强制创建消息队列，保证 PostThreadMessage 投递的指令不会丢。
            User32.INSTANCE.PeekMessageW(msg, null, 0, 0, PM_NOREMOVE)
            // Recorded before the latch opens, so a waiting register never posts to thread id 0.
            threadId = Kernel32.INSTANCE.GetCurrentThreadId()
            ready.countDown()
            // GetMessageW returns 0 for WM_QUIT and -1 on error, and either one ends the loop and
            // the thread.
            while (User32.INSTANCE.GetMessageW(msg, null, 0, 0) > 0) {
                when (msg.message) {
                    MSG_REGISTER -> {
                        val id = msg.wParam.toInt()
                        val mods = ((msg.lParam shr 16) and 0xFFFF).toInt()
                        val vk = (msg.lParam and 0xFFFF).toInt()
                        // A null window binds the hotkey to this thread, so its WM_HOTKEY comes
                        // back to this queue with the same id in wParam.
                        val ok = User32.INSTANCE.RegisterHotKey(null, id, mods, vk)
                        results[id] = ok
                    }
                    MSG_UNREGISTER -> {
                        val id = msg.wParam.toInt()
                        User32.INSTANCE.UnregisterHotKey(null, id)
                        results.remove(id)
                    }
                    WM_HOTKEY -> {
                        val id = msg.wParam.toInt()
                        // 全局总开关闸门：挂起时只丢弃、不触发动作。
                        if (!HotkeyGate.suspended) fire(id)
                    }
                }
            }
        }.apply {
            isDaemon = true
            name = "win-hotkey"
            start()
        }
    }

    private fun fire(id: Int) {
        // An id without an action, for example one unregistered while its WM_HOTKEY was already
        // queued, is dropped silently.
        val action = actions[id] ?: return
        // 动作可能耗时，不要阻塞消息泵。
        Thread {
            // Any exception from the action is swallowed, so it never escapes this worker thread.
            runCatching { action() }
        }.apply {
            isDaemon = true
            name = "win-hotkey-run"
            start()
        }
    }

    companion object {
        private const val WM_USER = 0x0400
        const val WM_HOTKEY = 0x0312
        const val WM_QUIT = 0x0012
        private const val PM_NOREMOVE = 0x0000
        /**
         * Private thread messages sit above WM_USER so they cannot collide with system message
         * ids.
         */
        private const val MSG_REGISTER = WM_USER + 100
        private const val MSG_UNREGISTER = WM_USER + 101

        // RegisterHotKey 修饰键位掩码
        const val MOD_ALT = 0x0001
        const val MOD_CONTROL = 0x0002
        const val MOD_SHIFT = 0x0004
        const val MOD_WIN = 0x0008

        /**
         * Evaluated once when the companion object is initialized.
         */
        private val isWindows = System.getProperty("os.name").lowercase().contains("win")

        // ---- JNA 接口 ----

        @Suppress("FunctionName")
        private interface User32 : StdCallLibrary {
            fun RegisterHotKey(hWnd: Pointer?, id: Int, fsModifiers: Int, vk: Int): Boolean
            fun UnregisterHotKey(hWnd: Pointer?, id: Int): Boolean
            fun GetMessageW(lpMsg: MSG, hWnd: Pointer?, wMsgFilterMin: Int, wMsgFilterMax: Int): Int
            fun PeekMessageW(
                lpMsg: MSG, hWnd: Pointer?, wMsgFilterMin: Int, wMsgFilterMax: Int, wRemoveMsg: Int,
            ): Boolean
            fun PostThreadMessageW(idThread: Int, msg: Int, wParam: Long, lParam: Long): Boolean

            companion object {
                val INSTANCE: User32 = Native.load("user32", User32::class.java)
            }
        }

        @Suppress("FunctionName")
        private interface Kernel32 : StdCallLibrary {
            fun GetCurrentThreadId(): Int

            companion object {
                val INSTANCE: Kernel32 = Native.load("kernel32", Kernel32::class.java)
            }
        }

        /**
         * JNA lays out the fields in this order, so it must match the Win32 MSG layout that
         * GetMessageW and PeekMessageW fill in.
         */
        @Structure.FieldOrder("hwnd", "message", "wParam", "lParam", "time", "pt")
        class MSG : Structure() {
            @JvmField var hwnd: Pointer? = null
            @JvmField var message = 0
            @JvmField var wParam: Long = 0
            @JvmField var lParam: Long = 0
            @JvmField var time = 0
            @JvmField var pt: POINT = POINT()

            @Structure.FieldOrder("x", "y")
            class POINT : Structure() {
                @JvmField var x = 0
                @JvmField var y = 0
            }
        }
    }
}
