/*
 * Registers system-wide macOS hotkeys through the Carbon event API loaded with JNA, and runs a
 * stored action on a background thread when one is pressed. Before the first RegisterEventHotKey
 * call, register installs one shared keyboard hotkey-pressed handler. Each hotkey carries the
 * caller's id inside its EventHotKeyID, and the handler reads that id back from the event to pick
 * the action. Three maps share this id: actions, native refs and registration outcome. dispose
 * unregisters everything and removes the handler, and a later register installs it again.
 */
package com.sollevio.core

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.ptr.PointerByReference
import java.util.concurrent.ConcurrentHashMap

/**
 * macOS 全局热键实现（通过 JNA 调用系统 Carbon 框架）。
 *
 * 使用 `RegisterEventHotKey`，在 Carbon 事件分发目标上安装一个热键事件处理器；触发时按
 * [EventHotKeyID.id] 找到对应 action、起线程执行。
 *
 * 说明：组合被其它程序占用时 `RegisterEventHotKey` 会失败，[register] 返回 false；
 * 热键处理器安装失败时，[diagnosis] 给出可执行的排查提示。
 */
class MacCarbonHotkeyController : HotkeyController {

    /**
     * An action is stored even when native registration fails, so isRegistered, not this map,
     * tells whether a key is live.
     */
    private val actions = ConcurrentHashMap<Int, () -> Unit>()
    /**
     * Holds native refs needed by UnregisterEventHotKey, present only for ids whose registration
     * succeeded with a non-null ref.
     */
    private val refs = ConcurrentHashMap<Int, Pointer>()

    /** 热键是否"成功注册进系统"（被其它程序占用则为 false） */
    private val registered = ConcurrentHashMap<Int, Boolean>()

    /** 安装热键事件处理器失败时的说明；非 null 表示热键根本收不到触发 */
    @Volatile private var installError: String? = null

    /**
     * Volatile so the unsynchronized fast-path check in ensureHandler sees the write made inside
     * the synchronized block.
     */
    @Volatile private var handlerInstalled = false
    /** InstallEventHandler 给回的处理器引用，dispose 时凭它移除处理器 */
    @Volatile private var handlerRef: Pointer? = null

    /**
     * Kept in a field so the JNA callback object stays reachable while the native side holds a
     * pointer to it.
     */
    private val handler = object : EventHandlerProc {
        // RETURN OSStatus(noErr=0)；用 Int 返回以匹配 JNA 回调签名
        override fun invoke(callRef: Pointer?, event: Pointer?, userData: Pointer?): Int {
            // Every path returns 0, so failures here never surface as an error status to the
            // Carbon dispatcher.
            if (event == null) return 0
            try {
                val hk = EventHotKeyID()
                // carbon cannot be null here, because the handler is only installed after carbon
                // was checked. The call copies the direct-object parameter, typed as a hotkey ID,
                // into hk's memory.
                val rc = carbon!!.GetEventParameter(
                    event, K_EVENT_PARAM_DIRECT_OBJECT, TYPE_EVENT_HOTKEY_ID,
                    null, hk.size(), null, hk
                )
                // read() pulls the native bytes back into the Kotlin fields. Without it, hk.id
                // would stay 0.
                hk.read()
                if (rc == 0) fire(hk.id)
            } catch (_: Throwable) {
                // 读取事件失败时安静放过
            }
            return 0 // noErr
        }
    }

    /**
     * Double-checked locking installs the handler at most once. On failure it records installError
     * for diagnosis and returns false.
     */
    private fun ensureHandler(): Boolean {
        if (handlerInstalled) return true
        synchronized(this) {
            if (handlerInstalled) return true
            val c = carbon
            if (c == null) {
                installError = "Carbon 框架不可用"
                return false
            }
            val target = runCatching { c.GetEventDispatcherTarget() }.getOrNull()
            if (target == null) {
                installError = "拿不到系统事件目标（GetEventDispatcherTarget）"
                return false
            }
            val spec = EventTypeSpec().apply {
                eventClass = K_EVENT_CLASS_KEYBOARD
                eventKind = K_EVENT_HOTKEY_PRESSED
            }
            val out = PointerByReference()
            // A thrown exception becomes -1, so it is reported the same way as a non-zero
            // OSStatus.
            val rc = runCatching { c.InstallEventHandler(target, handler, 1, arrayOf(spec), null, out) }
                .getOrElse { -1 }
            if (rc != 0) {
                installError = "安装热键事件处理器失败（OSStatus=$rc）"
                return false
            }
            // The ref is kept for dispose. Clearing installError makes diagnosis return an empty
            // string after a retry succeeds.
            handlerRef = out.value
            handlerInstalled = true
            installError = null
            return true
        }
    }

    override fun register(id: Int, modifiers: Int, key: Int, action: () -> Unit): Boolean {
        val c = carbon ?: return false
        if (!ensureHandler()) return false
        actions[id] = action
        // Re-registering an id first drops the previous system hotkey. Otherwise the old ref would
        // be lost and could no longer be unregistered.
        val old = refs.remove(id)
        if (old != null) runCatching { c.UnregisterEventHotKey(old) }

        // The handler dispatches only on this id, so two registrations with the same id would
        // share one action.
        val hkId = EventHotKeyID.ByValue().apply {
            signature = SIGNATURE
            this.id = id
        }
        val out = PointerByReference()
        val rc = runCatching {
            c.RegisterEventHotKey(
                key,
                toCarbonModifiers(modifiers),
                hkId,
                c.GetEventDispatcherTarget(),
                0,
                out
            )
        }.getOrElse { -1 }
        if (rc != 0) {
            registered[id] = false
            // The code treats -9878 as the combination being taken by another program.
            println("[SolleVio] macOS 热键注册失败 id=$id key=$key mods=0x${modifiers.toString(16)} OSStatus=$rc" +
                    if (rc == -9878) "（该组合已被其它程序占用）" else "")
            return false
        }
        // If Carbon returns no ref, the id still counts as registered, but unregister will make no
        // native call.
        out.value?.let { refs[id] = it }
        registered[id] = true
        return true
    }

    override fun unregister(id: Int) {
        actions.remove(id)
        registered.remove(id)
        // Ids without a native ref are cleared from the maps and then skipped.
        val ref = refs.remove(id) ?: return
        runCatching { carbon?.UnregisterEventHotKey(ref) }
    }

    override fun isRegistered(id: Int): Boolean = registered[id] == true

    override fun diagnosis(): String {
        val err = installError ?: return ""
        return "macOS 全局热键不可用：$err（可改用 CGEventTap 兼容模式：设置环境变量 SS_HOTKEY_TAP=1 后重启）"
    }

    /** Carbon 热键无需辅助功能权限；Carbon 可用即返回 true */
    override fun requestPermission(): Boolean = carbon != null

    override fun dispose() {
        // Iterates over a copy because unregister removes keys from refs. Ids whose registration
        // failed are cleared by the lines below.
        for (id in refs.keys.toList()) unregister(id)
        actions.clear()
        registered.clear()
        // 移除事件处理器：实例被回收后，系统不会再回调到已释放的回调桩上
        handlerRef?.let { ref -> runCatching { carbon?.RemoveEventHandler(ref) } }
        handlerRef = null
        // Resetting the flag lets the next register reinstall the handler.
        handlerInstalled = false
    }

    /**
     * A new daemon thread runs each press, so a slow action never blocks Carbon event dispatch.
     * Exceptions from the action are swallowed.
     */
    private fun fire(id: Int) {
        val action = actions[id] ?: return
        if (HotkeyGate.suspended) return
        Thread { runCatching { action() } }
            .apply { isDaemon = true; name = "mac-hotkey-run" }
            .start()
    }

    // ---------- Carbon 与 Quartz 修饰键映射 ----------
    // Quartz：ctrl 0x04_0000, shift 0x02_0000, option/alt 0x08_0000, cmd 0x10_0000
    // Carbon： cmdKey 0x100,  shiftKey 0x200, optionKey 0x800,   controlKey 0x1000
    companion object {

        /**
         * Loaded once per class. It is null when loading throws, and every public entry point then
         * returns false or does nothing.
         */
        private val carbon: Carbon? =
            try { Native.load("Carbon", Carbon::class.java) } catch (_: Throwable) { null }

        /** 当前系统是否可使用 Carbon */
        fun available(): Boolean {
            return carbon != null
        }

        /** 调用方传入 CGEventFlags 修饰位；Carbon 修饰位另有一套，需要这里换算 */
        fun toCarbonModifiers(quartz: Int): Int {
            // Example: an input with the CMD and SHIFT bits set gives 0x100 or 0x200 = 0x300. Bits
            // other than the four checked are dropped.
            var m = 0
            if (quartz and MacosHotkeyController.MAC_MOD_CMD != 0) m = m or 0x100
            if (quartz and MacosHotkeyController.MAC_MOD_SHIFT != 0) m = m or 0x200
            if (quartz and MacosHotkeyController.MAC_MOD_ALT != 0) m = m or 0x800
            if (quartz and MacosHotkeyController.MAC_MOD_CONTROL != 0) m = m or 0x1000
            return m
        }

        private const val K_EVENT_CLASS_KEYBOARD = 0x6B657962 // 'keyb'
        private const val K_EVENT_HOTKEY_PRESSED = 5 // kEventHotKeyPressed
        private const val K_EVENT_PARAM_DIRECT_OBJECT = 0x2D2D2D2D // '----'
        private const val TYPE_EVENT_HOTKEY_ID = 0x686B6964 // 'hkid'
        private const val SIGNATURE = 0x44534B56 // 'DSKV'
    }

    // ---------- Carbon 类型与函数 ----------

    @Structure.FieldOrder("eventClass", "eventKind")
    class EventTypeSpec : Structure() {
        @JvmField var eventClass: Int = 0
        @JvmField var eventKind: Int = 0
    }

    @Structure.FieldOrder("signature", "id")
    open class EventHotKeyID : Structure() {
        @JvmField var signature: Int = 0
        @JvmField var id: Int = 0
        /**
         * The by-value subclass passes the struct by value to RegisterEventHotKey. The plain class
         * is passed by pointer as GetEventParameter's output buffer.
         */
        class ByValue : EventHotKeyID(), Structure.ByValue
    }

    /** 全局热键事件触发时的回调（OSStatus = Int） */
    interface EventHandlerProc : Callback {
        fun invoke(callRef: Pointer?, event: Pointer?, userData: Pointer?): Int
    }

    private interface Carbon : Library {
        fun GetEventDispatcherTarget(): Pointer?
        fun InstallEventHandler(
            inTarget: Pointer?,
            inHandler: EventHandlerProc,
            inNumTypes: Int,
            inList: Array<EventTypeSpec>,
            inUserData: Pointer?,
            outRef: PointerByReference?
        ): Int
        fun RegisterEventHotKey(
            inHotKeyCode: Int,
            inHotKeyModifiers: Int,
            inHotKeyID: EventHotKeyID.ByValue,
            inTarget: Pointer?,
            inOptions: Int,
            outRef: PointerByReference?
        ): Int
        fun UnregisterEventHotKey(inHotKey: Pointer?): Int
        fun RemoveEventHandler(inHandlerRef: Pointer?): Int
        /**
         * The output is typed as EventHotKeyID, so this binding only suits reading hotkey ID
         * parameters.
         */
        fun GetEventParameter(
            inEvent: Pointer?,
            inName: Int,
            inDesiredType: Int,
            outActualType: Pointer?,
            inBufferSize: Int,
            outActualSize: Pointer?,
            outData: EventHotKeyID
        ): Int
    }
}
