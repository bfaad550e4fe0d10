package com.sollevio.core

/**
 * 按 OS 实现的"鼠标当前落在哪台显示器上"检测器。
 */
interface PointerLocator {

    /** 鼠标落在 [monitors] 之一里就返回对应 monitorId，否则返回 null。 */
    fun monitorIdUnderPointer(monitors: List<Monitor>): String?

    /** 最近一次失败的可读原因（UI 显示用）。 */
    fun lastReason(): String

    /** 当前平台是否可用（不支持的平台为 false，调用方据此在 UI 上给"暂不支持"提示）。 */
    fun available(): Boolean
}
