package com.sollevio.core

/**
 * 系统热键的平台边界。
 *
 * 每个平台一个实现；共用部分（键解析、登记/撤销编排）收在 [HotkeyBinder]/[HotkeySpec]，
 * 实现里只剩「调操作系统登记热键」这一件不能跨平台的事。
 */
interface HotkeyController {
    /**
     * 登记热键。[id] 是调方约定的号。
     * false = 登不上（被其它程序占用、权限没给等）；action 会在触发线程跑。
     */
    fun register(id: Int, modifiers: Int, key: Int, action: () -> Unit): Boolean

    /** 撤销登记。 */
    fun unregister(id: Int)

    /** 指定 id 的热键现在是不是还登在操作系统里（被其它程序抢走时要能感知）。 */
    fun isRegistered(id: Int): Boolean

    /** 登记失败的具体原因（给日志和热键面板）；全部正常 = 空串。 */
    fun diagnosis(): String

    /**
     * 向操作系统申请热键所需的授权。返回当前有没有——没有 = 热键眼下不可用。
     */
    fun requestPermission(): Boolean

    /**
     * HotkeyBinder.dispose only forwards here, so releasing any remaining registrations is up to
     * the implementation.
     */
    fun dispose()
}
