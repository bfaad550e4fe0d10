/*
 * Never locates the pointer: each lookup stores a reason naming the OS for lastReason, and
 * available is always false.
 */
package com.sollevio.core

/** 不支持的平台：总是返回 null，并记下原因供 [lastReason] 读取。 */
class NoopPointerLocator : PointerLocator {
    override fun monitorIdUnderPointer(monitors: List<Monitor>): String? {
        reason = "当前系统（${System.getProperty("os.name")}）还不支持鼠标定位"
        return null
    }

    @Volatile private var reason: String = ""
    override fun lastReason(): String = reason
    override fun available(): Boolean = false
}
