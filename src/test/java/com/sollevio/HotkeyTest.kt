/*
 * Checks that HotkeyBinder turns config hotkeys into platform registrations on a recording
 * HotkeyController, and that each registered action reports its binding key. The fake controller
 * stores id → (modifiers, key, action), so the assertions read exactly what the binder asked for.
 * os.name is forced to Windows because platform codes depend on it, and it is restored in finally
 * because the property is JVM-wide. Setting HotkeyGate.suspended must unregister everything, and
 * clearing it must register the same set again.
 */
package com.sollevio

import com.sollevio.core.AppConfig
import com.sollevio.core.HotkeyBinder
import com.sollevio.core.HotkeyController
import com.sollevio.core.HotkeyGate
import com.sollevio.core.inputHostHotkeyKey
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HotkeyTest {
    @Test
    fun `scene and input hotkeys register with their platform codes and fire their key`() {
        val os = System.getProperty("os.name")
        System.setProperty("os.name", "Windows 10")
        try {
            val registered = mutableMapOf<Int, Triple<Int, Int, () -> Unit>>()
            val controller = object : HotkeyController {
                override fun register(id: Int, modifiers: Int, key: Int, action: () -> Unit): Boolean {
                    registered[id] = Triple(modifiers, key, action); return true
                }
                override fun unregister(id: Int) { registered.remove(id) }
                override fun isRegistered(id: Int) = id in registered
                override fun diagnosis() = ""
                override fun requestPermission() = true
                override fun dispose() {}
            }
            val binder = HotkeyBinder(controller)
            val fired = mutableListOf<String>()
            val config = AppConfig().withSceneHotkey("work", "Ctrl+Alt+W").withInputHotkey(inputHostHotkeyKey("mac"), "Ctrl+Shift+M")
            binder.sync(allHotkeyBindings(config)) { fired += it }
            // Windows-style masks are Alt 1, Ctrl 2 and Shift 4, so Ctrl+Alt+W gives 0x0003 with
            // 'W' and Ctrl+Shift+M gives 0x0006 with 'M'. The third pair is not set by the test,
            // so it arrives by default.
            assertEquals(
                setOf(0x0003 to 'W'.code, 0x0006 to 'M'.code, 0x0007 to '0'.code),
                registered.values.map { it.first to it.second }.toSet(),
            )
            assertEquals("3 个热键已生效", binder.status())
            // Calling every stored action plays the part of each hotkey being pressed once.
            registered.values.forEach { it.third() }
            assertEquals(setOf("scene:work", "input:host:mac", "input:takeback"), fired.toSet())

            // 捕获按键时热键让出，之后原样回来
            HotkeyGate.suspended = true
            assertTrue(registered.isEmpty())
            HotkeyGate.suspended = false
            assertEquals(3, registered.size)
        } finally {
            System.setProperty("os.name", os)
        }
    }
}
