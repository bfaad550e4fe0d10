/*
 * Chooses a HotkeyController from the lowercased os.name: Windows first, then macOS, and a no-op
 * controller otherwise.
 */
package com.sollevio.core

/** 按当前操作系统（os.name）挑对应的热键实现。 */
object HotkeyFactory {
    fun create(): HotkeyController {
        val os = System.getProperty("os.name").lowercase()
        return when {
            os.contains("win") -> WindowsHotkeyController()
            os.contains("mac") -> {
                // 默认用 MacCarbonHotkeyController；SS_HOTKEY_TAP=1 或 Carbon 不可用 → 回退到 MacosHotkeyController。
                val tap = System.getenv("SS_HOTKEY_TAP") == "1" || !MacCarbonHotkeyController.available()
                if (tap) MacosHotkeyController() else MacCarbonHotkeyController()
            }
            else -> NoopHotkeyController()
        }
    }
}
