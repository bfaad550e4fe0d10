/*
 * Fallback DdcController that does no IO: it lists no monitors, reads every input source as null,
 * and reports every switch as failed.
 */
package com.sollevio.core

/**
 * 无可用 DDC 后端时的占位实现（构造期不做探测/IO，安全可创建）。
 */
class StubDdcController : DdcController {
    override fun listMonitors() = emptyList<Monitor>()
    override fun getInputSource(monitorId: String): Int? = null
    override fun setInputSource(monitorId: String, code: Int): Boolean = false
    override fun backendStatus() = "无可用 DDC 后端（当前操作系统未适配或缺少 ddc-helper/ddcctl）"
}
