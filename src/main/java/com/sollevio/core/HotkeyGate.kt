/*
 * Holds one process-wide suspended flag. It pushes each real change to the registered listeners,
 * which HotkeyBinder uses to drop its hotkeys and later restore them.
 */
package com.sollevio.core

import java.util.concurrent.CopyOnWriteArrayList

/**
 * 全局热键「暂停门」——让"按键捕获"这类临时场景能让出热键，捕获完再恢复。
 *
 *  - **让出**：suspended = true → 监听器（如热键器）把热键全撤。
 *  - **收回**：suspended = false → 监听器把热键重新注册。
 *
 * 监听器只在状态变化时收到通知。
 */
object HotkeyGate {
    /** 热键是否让出中。变更时通知监听器。 */
    @Volatile
    var suspended = false
        set(value) {
            if (field == value) return
            field = value
            // Listeners run synchronously on whichever thread assigns suspended, in the order they
            // were added.
            listeners.forEach {
                try { it(value) } catch (_: Throwable) {} // 一个监听者出错不影响其它监听者
            }
        }

    // 写时复制：遍历通知时可以安全地增删监听器
    private val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

    fun addListener(l: (Boolean) -> Unit) {
        listeners.add(l)
    }

    fun removeListener(l: (Boolean) -> Unit) {
        listeners.remove(l)
    }
}
