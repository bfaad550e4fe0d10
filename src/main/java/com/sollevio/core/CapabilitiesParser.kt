/*
 * Reads a monitor capabilities string into a list of input sources. extractVcpBlock cuts out the
 * balanced vcp(...) section, and parseInputSources finds code 60 inside it and parses its hex
 * value list. labelFor then names each value.
 */
package com.sollevio.core

// DDC/CI VCP 60（Input Select）从显示器能力串解析可用输入源。
// 能力串形如：(...vcp(...60(0F 11 12)...)...)。
object CapabilitiesParser {
    private val LABELS = mapOf(
        0x01 to "VGA-1", 0x02 to "VGA-2",
        0x03 to "DVI-1", 0x04 to "DVI-2",
        0x05 to "Composite", 0x06 to "S-Video", 0x07 to "Tuner",
        0x0F to "DP-1", 0x10 to "DP-2",
        0x11 to "HDMI-1", 0x12 to "HDMI-2", 0x13 to "HDMI-3",
        0x1A to "USB-C-1", 0x1B to "USB-C-2", 0x27 to "USB-C",
    )

    /**
     * Codes with no entry get a hex label, e.g. 0x2A becomes "IN-0x2A".
     */
    fun labelFor(code: Int): String = LABELS[code] ?: "IN-0x%02X".format(code)

    fun parseInputSources(caps: String): List<InputSource> {
        val vcp = extractVcpBlock(caps) ?: return emptyList()
        // The \b stops a match inside tokens such as "160". Group 2 holds the text inside the
        // parentheses and is empty when 60 has no list.
        val m = Regex("""\b60(\(([^)]*)\))?""").find(vcp) ?: return emptyList()
        val body = m.groupValues[2]
        if (body.isBlank()) return defaultInputs()   // 无值列表 → 回退默认输入源
        // Non-hex tokens are dropped and duplicates removed, e.g. "0F 11 11" gives DP-1 and
        // HDMI-1. If no token parses, the default inputs are used.
        return body.split(Regex("\\s+"))
            .mapNotNull { it.trim().toIntOrNull(16) }
            .distinct()
            .map { InputSource(it, labelFor(it)) }
            .ifEmpty { defaultInputs() }
    }

    /** 取出 vcp(...) 子块（按括号配对，处理嵌套 60(...) ）。 */
    private fun extractVcpBlock(caps: String): String? {
        val start = caps.indexOf("vcp(")
        if (start < 0) return null
        // Scanning starts at the '(' of "vcp(", so depth becomes 1 at once. The returned block
        // keeps both outer parentheses, and unbalanced input ends in null.
        var i = start + 3
        var depth = 0
        while (i < caps.length) {
            when (caps[i]) { '(' -> depth++; ')' -> { depth--; if (depth == 0) return caps.substring(start + 3, i + 1) } }
            i++
        }
        return null
    }
}
