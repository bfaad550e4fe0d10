/*
 * Gives the input gateway contract a do-nothing form: it reports no capture, refuses permission
 * and capture, drops injected payloads, and names the running OS in its diagnosis text.
 */
package com.sollevio.core

/**
 * 不支持的平台的空实现：所有方法返回 false / 无操作，
 * 由调用方通过 [diagnosis] 在 UI 上显示"没法用"的说明。
 */
class NoopInputGateway : InputGateway {
    override val available: Boolean = false
    override val capturing: Boolean = false
    override val unmappedCount: Long = 0
    override val lastUnmapped: String = ""

    override fun requestPermission(): Boolean = false
    override fun diagnosis(): String =
        "当前系统（${System.getProperty("os.name")}）暂不支持键鼠同步（仅 Windows / macOS）。"
    override fun startCapture(onEvent: (InputPayload) -> Boolean): Boolean = false
    override fun stopCapture() {}
    override fun inject(payload: InputPayload) {}
}
