/*
 * Defines the per-platform boundary for shared input. A caller such as InputSync starts capture
 * with a callback whose Boolean result decides, event by event, whether this machine swallows it.
 * The same caller injects events received from a peer and stops capture when control comes back.
 * The modifier and panic members have empty defaults, so a gateway that tracks nothing still meets
 * the contract.
 */
package com.sollevio.core

/**
 * 键鼠共享的操作系统边界：捕获本机物理键鼠、把对端发来的事件注入本机。
 *
 * 每个平台一个实现（[InputGatewayFactory] 按 os.name 挑选）；事件一律用 [InputPayload]，
 * 键码是 HID Usage（0xE0..0xE7 为修饰键），与平台键码的互译走 [InputKeyMap]。
 */
interface InputGateway {
    /** 当前平台能否捕获/注入。 */
    val available: Boolean

    /** 是否正在捕获本机键鼠。 */
    val capturing: Boolean

    /** 捕获到但映射不到 HID 的键数（累计）。 */
    val unmappedCount: Long

    /** 最近一个映射不到的键（给 UI 看）；没有为空串。 */
    val lastUnmapped: String

    /** 不可用或缺权限时的说明；一切正常 = 空串。 */
    fun diagnosis(): String

    /** 向操作系统申请所需权限，返回现在是否具备。 */
    fun requestPermission(): Boolean

    /**
     * 开始捕获。[onEvent] 返回 true = 事件已转给对端，本机吞掉；false = 照常交给本机。
     * 返回是否开始成功。
     */
    fun startCapture(onEvent: (InputPayload) -> Boolean): Boolean

    fun stopCapture()

    /** 把一条事件注入本机。 */
    fun inject(payload: InputPayload)

    /** 捕获期间看到按下、还没抬起的修饰键，各给一条抬起事件（发给旧的控制对象，免得卡键）。 */
    fun heldModifierReleases(): List<InputPayload> = emptyList()

    /** 在本机为全部修饰键注入抬起。 */
    fun releaseLocalModifiers() {}

    /** 急停键（Ctrl+Alt+Shift+F12）触发时的回调。 */
    fun setPanicHandler(handler: () -> Unit) {}
}
