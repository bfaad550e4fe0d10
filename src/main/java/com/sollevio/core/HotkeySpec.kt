/*
 * Models a global hotkey as modifier names plus one key and converts it into the current
 * platform's numeric modifier mask and key code. Specs come from parse or of, which canonicalise
 * modifier names, sort them by the platform's MOD_ORDER, uppercase the key and return null unless
 * supported() holds. platformCodes maps each modifier to a Windows or macOS bit, ORs the bits
 * together and pairs the result with the key code. The OS is read from the os.name property
 * whenever platform() is called, and on platforms other than Windows or macOS no key is supported.
 */
package com.sollevio.core

import com.sollevio.core.MacosHotkeyController.Companion.MAC_MOD_ALT
import com.sollevio.core.MacosHotkeyController.Companion.MAC_MOD_CMD
import com.sollevio.core.MacosHotkeyController.Companion.MAC_MOD_CONTROL
import com.sollevio.core.MacosHotkeyController.Companion.MAC_MOD_SHIFT
import com.sollevio.core.WindowsHotkeyController.Companion.MOD_ALT
import com.sollevio.core.WindowsHotkeyController.Companion.MOD_CONTROL
import com.sollevio.core.WindowsHotkeyController.Companion.MOD_SHIFT
import com.sollevio.core.WindowsHotkeyController.Companion.MOD_WIN

// 热键模型 + 解析
data class HotkeySpec(
    val modifiers: List<String>,   // "Ctrl"/"Alt"/"Shift"/"Cmd"
    val key: String                // 如 "1".."9"、"F11"
) {
    /**
     * Modifiers come before the key, so ["Ctrl","Alt"] with "F11" gives "Ctrl+Alt+F11", which
     * parse reads back as an equal spec.
     */
    fun text(): String = (modifiers + key).joinToString("+")

    /**
     * Only checks that the key is in the platform's table and that at least one modifier exists;
     * it does not check the modifier names, so platformCodes can still return null.
     */
    fun supported(): Boolean {
        if (platformKeyCode() == null) return false
        if (modifiers.isEmpty()) return false
        return true
    }

    private fun platformKeyCode(): Int? = when (platform()) {
        Platform.WINDOWS -> WIN_VK[key]
        Platform.MACOS -> MAC_KVK[key]
        Platform.OTHER -> null
    }

    /**
     * Returns (modifier mask, key code); on Windows, Ctrl+Shift+F1 gives MOD_CONTROL or MOD_SHIFT
     * paired with 0x70. Any unrecognised modifier name makes the whole result null rather than
     * being skipped.
     */
    fun platformCodes(): Pair<Int, Int>? {
        val kc = platformKeyCode() ?: return null
        if (modifiers.isEmpty()) return null
        var mods = 0
        for (m in modifiers) {
            val bit = when (platform()) {
                // Windows RegisterHotKey 修饰键位
                Platform.WINDOWS -> when (m) {
                    "Ctrl" -> MOD_CONTROL
                    "Alt" -> MOD_ALT
                    "Shift" -> MOD_SHIFT
                    "Cmd" -> MOD_WIN
                    else -> return null
                }
                // macOS 修饰标志位
                Platform.MACOS -> when (m) {
                    "Ctrl" -> MAC_MOD_CONTROL
                    "Alt" -> MAC_MOD_ALT
                    "Shift" -> MAC_MOD_SHIFT
                    "Cmd" -> MAC_MOD_CMD
                    else -> return null
                }
                Platform.OTHER -> return null
            }
            // A repeated modifier sets the same bit again, so duplicates do not change the mask.
            mods = mods or bit
        }
        return mods to kc
    }

    companion object {
        // 各系统的修饰键排列顺序
        private val MOD_ORDER: List<String> = when (platform()) {
            // Computed once when the class loads; it decides both which strings count as modifiers
            // and the order they are stored in.
            Platform.MACOS -> listOf("Cmd", "Ctrl", "Alt", "Shift")
            else -> listOf("Ctrl", "Alt", "Shift", "Cmd")
        }

        // 排序：字母/数字按字符码，F 键排在其后、按编号
        private val keyComparator: Comparator<String> = compareBy<String> { key: String ->
            val fnNumber = Regex("^F(\\d+)$").find(key)?.groupValues?.get(1)?.toIntOrNull()
            when {
                // F2 scores 1002 and F10 scores 1010, so F keys sort numerically and after every
                // letter or digit, whose character codes are below 1000.
                fnNumber != null -> 1000 + fnNumber // F 键排在最后
                else -> key.first().code // 字母/数字按字符码
            }
        }.thenBy { key: String -> key }

        // Windows 虚拟键码表
        private val WIN_VK: Map<String, Int> = buildMap {
            ('A'..'Z').forEach { c -> put(c.toString(), c.code) }
            ('0'..'9').forEach { c -> put(c.toString(), c.code) }
            // F1 through F12 take consecutive codes 0x70 to 0x7B; letters and digits use their own
            // character codes.
            for (k in 1..12) put("F$k", 0x70 + (k - 1))
        }

        // macOS kVK_ANSI_* 键码表（精简）
        private val MAC_KVK: Map<String, Int> = mapOf(
            "A" to 0x00, "S" to 0x01, "D" to 0x02, "F" to 0x03, "H" to 0x04, "G" to 0x05, "Z" to 0x06,
            "X" to 0x07, "C" to 0x08, "V" to 0x09, "B" to 0x0B, "Q" to 0x0C, "W" to 0x0D, "E" to 0x0E,
            "R" to 0x0F, "Y" to 0x10, "T" to 0x11, "1" to 0x12, "2" to 0x13, "3" to 0x14, "4" to 0x15,
            "6" to 0x16, "5" to 0x17, "9" to 0x19, "7" to 0x1A, "8" to 0x1C, "0" to 0x1D, "O" to 0x1F,
            "U" to 0x20, "I" to 0x22, "P" to 0x23, "L" to 0x25, "J" to 0x26, "K" to 0x28, "N" to 0x2D,
            "M" to 0x2E,
            // F 键
            "F1" to 0x7A, "F2" to 0x78, "F3" to 0x63, "F4" to 0x76, "F5" to 0x60, "F6" to 0x61,
            "F7" to 0x62, "F8" to 0x64, "F9" to 0x65, "F10" to 0x6D, "F11" to 0x67, "F12" to 0x6F
        )

        private fun isMod(s: String) = MOD_ORDER.any { it.equals(s, ignoreCase = true) }

        /**
         * Returns the canonical spelling, so "ctrl" becomes "Ctrl"; any other text is uppercased.
         */
        private fun norm(s: String): String = MOD_ORDER.firstOrNull { it.equals(s, ignoreCase = true) }
            ?: s.uppercase()

        fun parse(text: String): HotkeySpec? {
            if (text.isBlank()) return null
            // Empty pieces are dropped, so "Ctrl++1" becomes ["Ctrl","1"]; a "+" key therefore
            // cannot be expressed.
            val parts = text.split("+").map { it.trim() }.filter { it.isNotEmpty() }
            if (parts.size < 2) return null // 至少 1 个修饰键 + 1 个键
            // toSet merges repeats such as "ctrl+Ctrl" after normalisation.
            val mods = parts.filter { isMod(it) }
                .map { norm(it) }
                .toSet()
                .sortedBy { MOD_ORDER.indexOf(it) }
            // With several non-modifier parts the last one wins, so "Ctrl+A+B" yields key "B".
            val key = parts.lastOrNull { !isMod(it) }?.uppercase() ?: return null
            if (mods.isEmpty()) return null
            val spec = HotkeySpec(mods, key)
            return if (spec.supported()) spec else null
        }

        /**
         * meta maps to "Cmd", which platformCodes turns into the Windows key bit on Windows.
         */
        fun of(key: String, ctrl: Boolean, alt: Boolean, shift: Boolean, meta: Boolean): HotkeySpec? {
            val mods = buildList {
                if (ctrl) add("Ctrl")
                if (alt) add("Alt")
                if (shift) add("Shift")
                if (meta) add("Cmd")
            }.sortedBy { MOD_ORDER.indexOf(it) }
            val spec = HotkeySpec(mods, key.uppercase())
            return if (spec.supported()) spec else null
        }

        private enum class Platform { WINDOWS, MACOS, OTHER }

        private fun platform(): Platform {
            val os = System.getProperty("os.name").lowercase()
            return when {
                os.contains("win") -> Platform.WINDOWS
                os.contains("mac") -> Platform.MACOS
                else -> Platform.OTHER
            }
        }

        /**
         * Digits come first, then letters, then F1 to F12.
         */
        fun supportedKeys(): List<String> = when (platform()) {
            Platform.WINDOWS -> WIN_VK.keys.sortedWith(keyComparator)
            Platform.MACOS -> MAC_KVK.keys.sortedWith(keyComparator)
            Platform.OTHER -> emptyList()
        }
    }
}
