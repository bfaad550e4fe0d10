package com.sollevio.core

/**
 * 键位映射表，集中管理两套编码系统与 HID Usage 的互译：
 *
 * 1. **macOS CGKeyCode ⇄ USB HID Usage（usage page 0x07）**
 * 2. **Windows 虚拟键码（VK）⇄ HID Usage**
 *
 * 约定：所有查表都用 `IntArray` + 下标；查不到一律返回 0（HID 里 0 是保留 usage），
 * 调用方据此决定是丢弃还是给兜底。
 */
object InputKeyMap {

    // ============================================================
    // 1：macOS CGKeyCode ⇄ HID Usage
    // ============================================================

    private const val MAC_MAX = 128
    /**
     * Tables with 256 slots cover every value that fits in one byte. Larger values fall outside
     * the bounds and read as 0.
     */
    private const val HID_MAX = 256
    private const val VK_MAX = 256

    /** index = CGKeyCode（只覆盖 0..127），值 = HID Usage。 */
    val macToHid = IntArray(MAC_MAX)

    /** index = HID Usage（给 256 槽），值 = **先注册的那个** CGKeyCode。 */
    val hidToMac = IntArray(HID_MAX)

    /** index = Windows VK（0..255），值 = HID Usage。 */
    val vkToHid = IntArray(VK_MAX)

    /** index = HID Usage，值 = **先注册的那个** Windows VK。 */
    val hidToVk = IntArray(HID_MAX)

    /**
     * This runs once, during initialization of the object, so every lookup sees the finished
     * tables.
     */
    init {
        // 每次注册同时写正反两张表；反向表以先注册的为准。

        // ---- 字母（字母表排布的键，CGKeyCode 不连续，逐个记）----
        putMac(0x00, 0x04); putMac(0x01, 0x16); putMac(0x02, 0x07) // A S D
        putMac(0x03, 0x09); putMac(0x04, 0x0B); putMac(0x05, 0x0A) // F H G
        putMac(0x06, 0x1D); putMac(0x07, 0x1B); putMac(0x08, 0x06) // Z X C
        putMac(0x09, 0x19); putMac(0x0B, 0x05); putMac(0x0C, 0x14) // V B Q
        putMac(0x0D, 0x1A); putMac(0x0E, 0x08); putMac(0x0F, 0x15) // W E R
        putMac(0x10, 0x1C); putMac(0x11, 0x17); putMac(0x12, 0x1E) // Y T 1
        putMac(0x13, 0x1F); putMac(0x14, 0x20); putMac(0x15, 0x21) // 2 3 4
        putMac(0x16, 0x23); putMac(0x17, 0x22)                      // 6 5
        putMac(0x19, 0x26); putMac(0x1A, 0x24); putMac(0x1B, 0x2D) // 9 7 -
        putMac(0x1C, 0x25); putMac(0x1D, 0x27); putMac(0x1E, 0x30) // 8 0 ]
        putMac(0x1F, 0x12); putMac(0x20, 0x18); putMac(0x21, 0x2F) // O U [
        putMac(0x22, 0x0C); putMac(0x23, 0x13); putMac(0x24, 0x28) // I P回车
        putMac(0x25, 0x0F); putMac(0x26, 0x0D); putMac(0x27, 0x34) // L J '
        putMac(0x28, 0x0E); putMac(0x29, 0x33); putMac(0x2A, 0x31) // K ; \
        putMac(0x2B, 0x36); putMac(0x2C, 0x38); putMac(0x2D, 0x11) // , / N
        putMac(0x2E, 0x10); putMac(0x2F, 0x37); putMac(0x30, 0x2B) // M . Tab
        putMac(0x31, 0x2C); putMac(0x32, 0x35); putMac(0x33, 0x2A) // 空格 ` 退格
        putMac(0x35, 0x29)                                          // ESC

        // ---- 修饰键 ----
        putMac(0x37, 0xE3)                           // 左 L-CMD
        putMac(0x38, 0xE1); putMac(0x39, 0x39)       // 左 Shift / CapsLock
        putMac(0x3A, 0xE2); putMac(0x3B, 0xE0)       // 左 Option(Alt) / 左 Ctrl
        putMac(0x3C, 0xE5); putMac(0x3D, 0xE6)       // 右 Shift / 右 Option(Alt)
        putMac(0x3E, 0xE4)                            // 右 Ctrl

        // ---- 小键盘 ----
        putMac(0x41, 0x63); putMac(0x43, 0x55); putMac(0x45, 0x57) // KP. KP* KP+
        putMac(0x47, 0x53); putMac(0x4B, 0x54); putMac(0x4C, 0x58) // NumLock KP/ KPEnter
        putMac(0x4E, 0x56); putMac(0x51, 0x67); putMac(0x52, 0x62) // KP- KP= KP0
        putMac(0x53, 0x59); putMac(0x54, 0x5A); putMac(0x55, 0x5B) // KP1 KP2 KP3
        putMac(0x56, 0x5C); putMac(0x57, 0x5D); putMac(0x58, 0x5E) // KP4 KP5 KP6
        putMac(0x59, 0x5F); putMac(0x5B, 0x60); putMac(0x5C, 0x61) // KP7 KP8 KP9

        // ---- 方向键 ----
        putMac(0x7B, 0x50); putMac(0x7C, 0x4F); putMac(0x7D, 0x51); putMac(0x7E, 0x52)
        // 左 / 右 / 下 / 上

        // ---- 导航 / 功能 / 其它 ----
        putMac(0x6A, 0x6B)                            // F16
        putMac(0x40, 0x6C)                            // F17
        putMac(0x60, 0x3E); putMac(0x61, 0x3F); putMac(0x62, 0x40) // F5 F6 F7
        putMac(0x63, 0x3C); putMac(0x64, 0x41); putMac(0x65, 0x42) // F3 F8 F9
        putMac(0x67, 0x44)                            // F11
        putMac(0x69, 0x68)                            // F13
        putMac(0x6B, 0x69)                            // F14
        putMac(0x6D, 0x43)                            // F10
        putMac(0x6F, 0x45)                            // F12
        putMac(0x71, 0x6A)                            // F15
        // Help shares usage 0x49 with the VK Insert entry, so the two translate into each other
        // through HID.
        putMac(0x72, 0x49); putMac(0x73, 0x4A); putMac(0x74, 0x4B) // Help=Insert Home PageUp
        putMac(0x75, 0x4C)                            // Delete
        putMac(0x77, 0x4D)                            // End
        putMac(0x79, 0x4E); putMac(0x7A, 0x3A)        // PageDown F1

        // ============================================================
        // 2：Windows VK ⇄ HID Usage
        // ============================================================
        putVk(0x08, 0x2A) // Backspace
        putVk(0x09, 0x2B) // Tab
        putVk(0x0D, 0x28) // Enter
        putVk(0x13, 0x48) // Pause
        putVk(0x14, 0x39) // CapsLock
        putVk(0x1B, 0x29) // ESC
        putVk(0x20, 0x2C) // Space
        putVk(0x21, 0x4B) // PageUp
        putVk(0x22, 0x4E) // PageDown
        putVk(0x23, 0x4D) // End
        putVk(0x24, 0x4A) // Home
        putVk(0x25, 0x50) // ←
        putVk(0x26, 0x52) // ↑
        putVk(0x27, 0x4F) // →
        putVk(0x28, 0x51) // ↓
        putVk(0x2C, 0x46) // PrintScreen
        putVk(0x2D, 0x49) // Insert
        putVk(0x2E, 0x4C) // Delete
        putVk(0x30, 0x27) // 0
        // HID puts 0 after 9, so VK 0 is registered separately above. For example, VK 0x31 becomes
        // 0x1E and VK 0x39 becomes 0x26.
        for (d in 1..9) putVk(0x30 + d, 0x1D + d) // 1..9 -> 1E..26
        // Letters line up one to one: VK 0x41 becomes 0x04 and VK 0x5A becomes 0x1D.
        for (l in 0..25) putVk(0x41 + l, 0x04 + l) // A..Z -> 04..1D
        putVk(0x5D, 0x65) // 菜单键 Menu / Application
        putVk(0x60, 0x62); putVk(0x61, 0x59); putVk(0x62, 0x5A); putVk(0x63, 0x5B) // KP0 KP1 KP2 KP3
        putVk(0x64, 0x5C); putVk(0x65, 0x5D); putVk(0x66, 0x5E); putVk(0x67, 0x5F) // KP4 KP5 KP6 KP7
        putVk(0x68, 0x60); putVk(0x69, 0x61)                                        // KP8 KP9
        putVk(0x6A, 0x55); putVk(0x6B, 0x57); putVk(0x6D, 0x56)                     // KP* KP+ KP-
        putVk(0x6E, 0x63); putVk(0x6F, 0x54)                                        // KP. KP/
        // F1 is VK 0x70 and becomes 0x3A; F12 is VK 0x7B and becomes 0x45.
        for (f in 1..12) putVk(0x6F + f, 0x39 + f)   // F1..F12 -> 3A..45
        // VK 0x7C becomes 0x68, and so on up to VK 0x87, which becomes 0x73.
        putVk(0x7C, 0x68); putVk(0x7D, 0x69); putVk(0x7E, 0x6A); putVk(0x7F, 0x6B); putVk(0x80, 0x6C)
        putVk(0x81, 0x6D); putVk(0x82, 0x6E); putVk(0x83, 0x6F); putVk(0x84, 0x70); putVk(0x85, 0x71)
        putVk(0x86, 0x72); putVk(0x87, 0x73)                                        // F13..F24
        putVk(0x90, 0x53)                                                            // NumLock
        putVk(0x91, 0x47)                                                            // ScrollLock
        // Only the left and right VK codes are listed, so any VK not registered here, including a
        // generic modifier, translates to 0.
        putVk(0xA0, 0xE1); putVk(0xA1, 0xE5)                                        // L/R Shift
        putVk(0xA2, 0xE0); putVk(0xA3, 0xE4)                                        // L/R Ctrl
        putVk(0xA4, 0xE2); putVk(0xA5, 0xE6)                                        // L/R Alt(Menu)
        putVk(0x5B, 0xE3)                                                            // L Win / L Cmd
        putVk(0x5C, 0xE7)                                                            // R Win / R Cmd
        putVk(0xBA, 0x33)                                                            // ; :
        putVk(0xBB, 0x2E)                                                            // = +
        putVk(0xBC, 0x36)                                                            // , <
        putVk(0xBD, 0x2D)                                                            // - _
        putVk(0xBE, 0x37)                                                            // . >
        putVk(0xBF, 0x38)                                                            // / ?
        putVk(0xC0, 0x35)                                                            // ` ~
        putVk(0xDB, 0x2F)                                                            // [ {
        putVk(0xDC, 0x31)                                                            // \ |
        putVk(0xDD, 0x30)                                                            // ] }
        putVk(0xDE, 0x34)                                                            // ' "
    }

    private fun putMac(mac: Int, hid: Int) {
        // Pairs outside either table's bounds are dropped silently, so a bad entry never throws
        // during object initialization.
        if (mac in macToHid.indices && hid in hidToMac.indices) {
            macToHid[mac] = hid
            // Reverse slots treat 0 as empty, so the first nonzero key code stays put. A later key
            // with the same usage only updates the forward table.
            if (hidToMac[hid] == 0) hidToMac[hid] = mac
        }
    }

    private fun putVk(vk: Int, hid: Int) {
        // Same bounds rule and first-wins reverse slot as putMac, applied to the VK tables.
        if (vk in vkToHid.indices && hid in hidToVk.indices) {
            vkToHid[vk] = hid
            if (hidToVk[hid] == 0) hidToVk[hid] = vk
        }
    }

    /** CGKeyCode → HID Usage；0 表示未知。 */
    fun hidOfMac(macKeycode: Int): Int =
        if (macKeycode in macToHid.indices) macToHid[macKeycode] else 0

    /** HID Usage → CGKeyCode；查不到返回 0。 */
    fun macOfHid(hid: Int): Int =
        if (hid in hidToMac.indices) hidToMac[hid] else 0

    /** Windows VK → HID Usage；查不到返回 0。 */
    fun hidOfVk(vk: Int): Int =
        if (vk in vkToHid.indices) vkToHid[vk] else 0

    /** HID Usage → Windows VK；查不到返回 0。 */
    fun vkOfHid(hid: Int): Int =
        if (hid in hidToVk.indices) hidToVk[hid] else 0

    // ============================================================
    // HID Usage → 人类可读名称
    // ============================================================

    /**
     * HID Usage → 人类可读名称。
     * 覆盖常见字母数字 + F1-F12 + 控制键 + 导航 + 小键盘 + 修饰键；
     * 查不到的给 `0xXX` 形式兜底，避免出现空串。
     */
    fun hidName(hid: Int): String = when (hid) {
        in 0x04..0x1D -> ('A' + (hid - 0x04)).toString()            // A-Z
        in 0x1E..0x26 -> ('1' + (hid - 0x1E)).toString()            // 1-9
        // HID places 0 after 9, so it cannot share the 1-9 range arithmetic.
        0x27 -> "0"
        0x28 -> "Enter"
        0x29 -> "Esc"
        0x2A -> "Backspace"
        0x2B -> "Tab"
        0x2C -> "Space"
        0x2D -> "-"
        0x2E -> "="
        0x2F -> "["
        0x30 -> "]"
        0x31 -> "\\"
        0x33 -> ";"
        0x34 -> "'"
        0x35 -> "`"
        0x36 -> ","
        0x37 -> "."
        0x38 -> "/"
        0x39 -> "CapsLock"
        in 0x3A..0x45 -> "F${hid - 0x3A + 1}"                      // F1-F12
        0x46 -> "PrintScreen"
        0x47 -> "ScrollLock"
        0x48 -> "Pause"
        0x49 -> "Insert"
        0x4A -> "Home"
        0x4B -> "PageUp"
        0x4C -> "Delete"
        0x4D -> "End"
        0x4E -> "PageDown"
        // Arrow usages run right, left, down, up, which is not the order of the Mac or VK
        // registrations.
        0x4F -> "右方向"
        0x50 -> "左方向"
        0x51 -> "下方向"
        0x52 -> "上方向"
        0x53 -> "NumLock"
        0x54 -> "Num/"
        0x55 -> "Num*"
        0x56 -> "Num-"
        0x57 -> "Num+"
        0x58 -> "NumEnter"
        in 0x59..0x61 -> "Num${hid - 0x58}"                        // Num1-Num9
        0x62 -> "Num0"
        0x63 -> "Num."
        0x65 -> "Menu"
        0xE0 -> "Ctrl"
        0xE1 -> "Shift"
        0xE2 -> "Alt"
        0xE3 -> "Cmd/Win"
        0xE4 -> "右Ctrl"
        0xE5 -> "右Shift"
        0xE6 -> "右Alt"
        0xE7 -> "右Cmd/Win"
        else -> "0x" + hid.toString(16)                             // 兜底：十六进制
    }

    /**
     * 把单个可打印字符映射为 HID usage（US 布局）。
     * 只覆盖字母/数字/空格/常用 ASCII 标点，以及换行（→ Enter）；其余返回 0。
     */
    fun hidOfChar(ch: Char): Int = when (ch) {
        in 'a'..'z' -> 0x04 + (ch - 'a')
        in 'A'..'Z' -> 0x04 + (ch - 'A')
        in '1'..'9' -> 0x1E + (ch - '1')
        '0' -> 0x27
        ' ' -> 0x2C
        '-' -> 0x2D
        '=' -> 0x2E
        '[' -> 0x2F
        ']' -> 0x30
        '\\' -> 0x31
        ';' -> 0x33
        '\'' -> 0x34
        '`' -> 0x35
        ',' -> 0x36
        '.' -> 0x37
        '/' -> 0x38
        '\n' -> 0x28
        else -> 0x00
    }
}
