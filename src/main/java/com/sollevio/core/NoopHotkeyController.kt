/*
 * Implements HotkeyController with no hotkey support: register and requestPermission return false,
 * and diagnosis names the system read from os.name.
 */
package com.sollevio.core

class NoopHotkeyController : HotkeyController {
    override fun register(id: Int, modifiers: Int, key: Int, action: () -> Unit) = false
    override fun unregister(id: Int) {}
    override fun isRegistered(id: Int) = false
    override fun diagnosis() = "当前系统（${System.getProperty("os.name")}）暂不支持全局热键。"
    override fun requestPermission() = false
    override fun dispose() {}
}
