/*
 * Maps each Windows GDI display name such as \\.\DISPLAY3 to an EdidInfo built from user32 display
 * enumeration and registry EDID data. edidByDeviceName walks adapters and their monitors with
 * EnumDisplayDevicesW and passes each monitor device ID to readEdid. readEdid fetches the EDID
 * blob through regReadBinary and regSubKeys and decodes it with parseEdid. Gaps are then filled
 * from the device ID and the description string. gdiDeviceName turns an HMONITOR into the same
 * key, so callers can look monitors up in the map, and each scan overwrites lastScanLog.
 */
package com.sollevio.core

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

/**
 * Windows 专用显示器身份识别 —— 把 \\.\DISPLAYn 通过 PnP 设备 ID 与 EDID 映射到
 * 稳定的厂商/序列号标识。
 *
 * 原理:
 *   1. EnumDisplayDevicesW 把 DISPLAYn ↔ PnP 设备 ID 对应起来;
 *   2. 设备 ID 第二段开头 3 个字母就是 PNP 厂商码,即便 EDID 读不到也能归厂商;
 *   3. 到注册表 ...\Enum\MONITOR\<设备 ID> 或 ...\Enum\DISPLAY\<PNP>\...\Device Parameters 里取 EDID 二进制,
 *      解析出厂商码、显示器名称串、产品序列号(均为可选);
 *   4. 拼成稳定的监视器 ID(见 EdidInfo.stableId)。
 */
object WindowsDisplayIdent {

    private val UTF16: Charset = StandardCharsets.UTF_16LE

    // 定长 UTF-16LE 缓冲区转字符串,去掉尾部的 NUL 与空白
    internal fun wstr(b: ByteArray): String = String(b, UTF16).trim('\u0000', ' ', '\r', '\n')

    /**
     * Every field is nullable. parseEdid fills only the first four and leaves deviceId and
     * deviceString null, and edidByDeviceName then supplies those two.
     */
    data class EdidInfo(
        val pnp: String?,        // PnP 厂商代码, 如 PHL / SNY / DEL
        val name: String?,       // 显示器名称描述符, 如 27C1888
        val serial: String?,     // EDID 文本序列号描述符 (可能缺失)
        val edidSerial: String?, // EDID 二进制序列号字段 (offset 12~15 LE, 为 0 时为空)
        val deviceId: String?,   // PNP 设备 ID, 用于稳定 ID
        val deviceString: String?,// 设备描述串
    ) {
        /**
         * 跨重启/重接稳定的监视器 ID。同型号两台显示器 PnP/名称可能完全一样,
         * 而 PnP 设备 ID 每台各不相同,因此优先用它区分。
         *
         * 优先级:PnP 设备ID > EDID序列号 > EDID文本序列号 > 显示器名称 > 兜底
         */
        fun stableId(desc: String): String {
            // String.hashCode depends only on content, so the same device ID gives the same hex on
            // every run. A negative hash prints with a leading minus after the prefix.
            return if (!deviceId.isNullOrBlank()) {
                "dev-" + deviceId.hashCode().toString(16)   // 关键:每台独立,跨重启稳定
            } else {
                // An edidSerial made only of '0' characters counts as missing. If serial and name
                // are also blank, every such monitor of one vendor ends up with the hash of "?".
                val key = edidSerial?.takeIf { it.isNotBlank() && it.any { c -> c != '0' } }
                    ?: serial?.takeIf { it.isNotBlank() }
                    ?: name?.takeIf { it.isNotBlank() } ?: "?"
                "edid-${pnp ?: "?"}-${key.hashCode().toString(16)}"
            }
        }
    }

    // ===== 最近一次扫描日志 =====
    @Volatile
    var lastScanLog: String = ""
        /**
         * Volatile so a thread reading the log sees the string written by the last
         * edidByDeviceName call; only this object can set it.
         */
        private set

    // ===== JNA =====
    private interface User32 : StdCallLibrary {
        /**
         * Both calls fill the caller's structure in place and return nonzero on success. cb or
         * cbSize must hold the structure size before the call.
         */
        fun EnumDisplayDevicesW(lpDevice: WString?, iDevNum: Int, lpDisplayDevice: DISPLAY_DEVICEW?, dwFlags: Int): Int
        fun GetMonitorInfoW(hMonitor: Pointer?, lpmi: MONITORINFOEXW?): Int
        companion object {
            val INSTANCE: User32 = Native.load("user32", User32::class.java)
        }
    }

    private interface Advapi32 : StdCallLibrary {
        fun RegOpenKeyExW(hKey: Pointer?, lpSubKey: WString?, ulOptions: Int, samDesired: Int, phkResult: PointerByReference?): Int
        /**
         * Called once with a null buffer to learn the size in lpcbData, then again with a buffer
         * of that size.
         */
        fun RegQueryValueExW(hKey: Pointer?, lpValueName: WString?, lpReserved: IntByReference?, lpType: IntByReference?, lpData: ByteArray?, lpcbData: IntByReference?): Int
        /**
         * lpcchName is in/out: on input it is the buffer capacity in chars, on output the name
         * length without the terminator.
         */
        fun RegEnumKeyExW(hKey: Pointer?, dwIndex: Int, lpName: CharArray?, lpcchName: IntByReference?, lpReserved: IntByReference?, lpClass: CharArray?, lpcchClass: IntByReference?, lpftLastWriteTime: Pointer?): Int
        fun RegCloseKey(hKey: Pointer?): Int
        companion object {
            val INSTANCE: Advapi32 = Native.load("advapi32", Advapi32::class.java)
        }
    }

    /**
     * Field order and array sizes give the native layout. Each ByteArray holds UTF-16LE text at
     * two bytes per char, so 64 bytes is 32 chars and 256 bytes is 128 chars.
     */
    @Structure.FieldOrder("cb", "DeviceName", "DeviceString", "StateFlags", "DeviceID", "DeviceKey")
    class DISPLAY_DEVICEW : Structure() {
        @JvmField var cb: Int = 0
        @JvmField var DeviceName: ByteArray = ByteArray(64)
        @JvmField var DeviceString: ByteArray = ByteArray(256)
        @JvmField var StateFlags: Int = 0
        @JvmField var DeviceID: ByteArray = ByteArray(256)
        @JvmField var DeviceKey: ByteArray = ByteArray(256)
    }

    /**
     * szDevice is filled only because cbSize is set to this extended structure's size.
     */
    @Structure.FieldOrder("cbSize", "rcMonitor", "rcWork", "dwFlags", "szDevice")
    class MONITORINFOEXW : Structure() {
        @JvmField var cbSize: Int = 0
        @JvmField var rcMonitor: Rect = Rect()
        @JvmField var rcWork: Rect = Rect()
        @JvmField var dwFlags: Int = 0
        @JvmField var szDevice: ByteArray = ByteArray(64)
    }

    @Structure.FieldOrder("left", "top", "right", "bottom")
    class Rect : Structure() { @JvmField var left = 0; @JvmField var top = 0; @JvmField var right = 0; @JvmField var bottom = 0 }

    // ===== 公共 API =====

    /**
     * 由 HMONITOR 取出 GDI 句柄名,如 "\\.\DISPLAY3"。
     */
    fun gdiDeviceName(hMonitor: Pointer): String? = runCatching {
        val mi = MONITORINFOEXW().apply { cbSize = size() }
        // A zero return or an empty name both yield null, and any thrown error is swallowed by
        // runCatching.
        if (User32.INSTANCE.GetMonitorInfoW(hMonitor, mi) != 0) wstr(mi.szDevice).ifEmpty { null } else null
    }.getOrNull()

    /**
     * 一次性枚举所有 DISPLAYn → EdidInfo。
     * 返回 Map<"\\.\DISPLAY3", EdidInfo>
     */
    fun edidByDeviceName(): Map<String, EdidInfo> {
        // Keys are GDI names with the \Monitor suffix cut off, so they match the output of
        // gdiDeviceName.
        val out = mutableMapOf<String, EdidInfo>()
        val log = mutableListOf<String>()
        runCatching {
            // One structure is reused for every adapter index, and each call overwrites its
            // fields.
            val dd = DISPLAY_DEVICEW().apply { cb = size() }
            var i = 0
            // A null device enumerates adapters. The loop stops at the first index the API rejects
            // or after 16 adapters.
            while (i < 16 && User32.INSTANCE.EnumDisplayDevicesW(null, i, dd, 0) != 0) {
                val gpuName = wstr(dd.DeviceName)
                // 用 Display Adapter 下的 Monitor 子项拿 EDID + 真实设备名称
                val mon = DISPLAY_DEVICEW().apply { cb = size() }
                var j = 0
                // Passing the adapter name enumerates the monitors attached to it, again capped at
                // 16.
                while (j < 16 && User32.INSTANCE.EnumDisplayDevicesW(WString(gpuName), j, mon, 0) != 0) {
                    val gdi = wstr(mon.DeviceName).substringBefore("\\Monitor")  // \\.\DISPLAY3\Monitor0 → \\.\DISPLAY3
                    val deviceId = wstr(mon.DeviceID)
                    val deviceStr = wstr(mon.DeviceString) // 设备描述串,可能是通用的 Generic PnP Monitor
                    // Only the first monitor reported for a DISPLAYn is kept, because later ones
                    // map to the same key once the suffix is cut.
                    if (gdi.isNotEmpty() && deviceId.isNotEmpty() && gdi !in out) {
                        // parsed is null when neither registry location yields EDID. In that case
                        // pnp comes from the device ID and name from the description string.
                        val parsed = readEdid(deviceId)
                        // PnP 厂商:优先 EDID,fallback 从 DeviceID 串取前 3 字母
                        val pnpFinal = parsed?.pnp ?: pnpFromDeviceId(deviceId)
                        // 名称:EDID 显示器名称描述符;为空则用设备描述串,但通用"Generic PnP Monitor"不算
                        val nameFinal = (parsed?.name?.takeIf { it.isNotBlank() })
                            ?: (deviceStr.takeIf { it.isNotBlank() &&
                                !it.equals("Generic PnP Monitor", ignoreCase = true) &&
                                !it.equals("Generic Monitor", ignoreCase = true) })
                        val info = EdidInfo(
                            pnp = pnpFinal,
                            name = nameFinal,
                            serial = parsed?.serial,
                            edidSerial = parsed?.edidSerial,
                            deviceId = deviceId,
                            deviceString = deviceStr,
                        )
                        out[gdi] = info
                        // The logged serial prefers the binary field over the text descriptor.
                        log += "$gdi | deviceId=$deviceId | pnp=${pnpFinal ?: "?"} name=${nameFinal ?: "?"} serial=${parsed?.edidSerial ?: parsed?.serial ?: "?"}"
                    }
                    j++
                }
                i++
            }
        }.onFailure { log += "EnumDisplayDevicesW 异常: ${it.message}" }
        // This runs even after a failure, so the log and the partial map reflect whatever was
        // collected before the exception.
        lastScanLog = log.joinToString("\n")
        return out
    }

    /**
     * 已知厂商码,供 pnpFromDeviceId 在设备 ID 串中整串搜索时使用。
     */
    private val KNOWN_WINDOWS_PNP: Set<String> = setOf(
        "PHL", "AOC", "DEL", "SAM", "SNY", "HWP", "LEN", "GSM", "LGD",
        "MSI", "ACR", "NEC", "EIZ", "BNQ", "ACI", "VIEW", "IVM", "ANX",
    )

    /**
     * 从 PNP 设备 ID 串直接提取厂商代码(前 3 字母),作为 EDID 读不到时的兜底。
     */
    private fun pnpFromDeviceId(deviceId: String): String? {
        // 1. 第二段首 3 字母: MONITOR\ACR97A4\... → ACR / MONITOR\PHL488F\... → PHL
        val m = deviceId.substringAfter('\\').substringBefore('\\')
        // The three letters must fall in A–Z after uppercasing. A segment starting with a digit
        // fails this and falls through to the whole-string search.
        if (m.length >= 3 && m.substring(0, 3).uppercase().all { it in 'A'..'Z' }) {
            return m.substring(0, 3).uppercase()
        }
        // 2. 整串搜索已知厂商码
        return Regex("[A-Z]{3}").findAll(deviceId.uppercase())
            .map { it.value }.firstOrNull { it in KNOWN_WINDOWS_PNP }
    }

    private fun readEdid(deviceId: String): EdidInfo? {
        // 先试 HKLM\SYSTEM\CurrentControlSet\Enum\MONITOR\<deviceId>\Device Parameters\EDID (REG_BINARY)
        val regPath = "SYSTEM\\CurrentControlSet\\Enum\\MONITOR\\$deviceId\\Device Parameters"
        // The direct path returns as soon as a value is read, since regReadBinary already rejects
        // data shorter than 128 bytes.
        regReadBinary(regPath, "EDID")?.let {
            return parseEdid(it)
        }
        // fallback:DISPLAY\<PNP>\<instance> 扫描
        val pnp = deviceId.substringAfter('\\').substringBefore('\\')
        // substringAfter and substringBefore return the whole string when there is no backslash,
        // so pnp then equals deviceId and the scan is skipped.
        if (pnp.isNotEmpty() && pnp != deviceId) {
            val base = "SYSTEM\\CurrentControlSet\\Enum\\DISPLAY\\$pnp"
            // Instances are tried in registry enumeration order, and the first one with EDID of at
            // least 128 bytes is parsed.
            for (inst in regSubKeys(base)) {
                val bytes = regReadBinary("$base\\$inst\\Device Parameters", "EDID")
                if (bytes != null && bytes.size >= 128) return parseEdid(bytes)
            }
        }
        return null
    }

    private fun regSubKeys(subKey: String): List<String> {
        val h = PointerByReference()
        // A nonzero status means the key could not be opened. This gives an empty list with no
        // handle to close.
        if (Advapi32.INSTANCE.RegOpenKeyExW(Pointer.createConstant(HKEY_LOCAL_MACHINE), WString(subKey), 0, KEY_READ or KEY_WOW64_64KEY, h) != 0) return emptyList()
        // The finally closes the handle on every exit after a successful open, including errors
        // swallowed by runCatching.
        try {
            return runCatching {
                val out = mutableListOf<String>()
                // At most 64 subkeys are read. The first nonzero status, including the end of the
                // list, stops the loop.
                for (i in 0 until 64) {
                    val name = CharArray(256); val len = IntByReference(256)
                    if (Advapi32.INSTANCE.RegEnumKeyExW(h.value, i, name, len, null, null, null, null) != 0) break
                    // len.value is the returned name length, so the string excludes the terminator
                    // and the unused buffer.
                    val s = String(name, 0, len.value); if (s.isNotEmpty()) out.add(s)
                }
                out
            }.getOrDefault(emptyList())
        } finally { Advapi32.INSTANCE.RegCloseKey(h.value) }
    }

    private fun regReadBinary(subKey: String, valueName: String): ByteArray? {
        val h = PointerByReference()
        if (Advapi32.INSTANCE.RegOpenKeyExW(Pointer.createConstant(HKEY_LOCAL_MACHINE), WString(subKey), 0, KEY_READ or KEY_WOW64_64KEY, h) != 0) return null
        try {
            return runCatching {
                val t = IntByReference(); val len = IntByReference()
                // The return null inside the lambda returns from regReadBinary itself, and the
                // finally block still closes the key.
                Advapi32.INSTANCE.RegQueryValueExW(h.value, WString(valueName), null, t, null, len).takeIf { it == 0 } ?: return null
                val total = len.value
                // Anything shorter than one 128-byte EDID block is treated as absent.
                if (total < 128) return null
                val buf = ByteArray(total)
                // The second call fills buf, and a nonzero status here gives null.
                if (Advapi32.INSTANCE.RegQueryValueExW(h.value, WString(valueName), null, t, buf, len) == 0) buf else null
            }.getOrNull()
        } finally { Advapi32.INSTANCE.RegCloseKey(h.value) }
    }

    // ===== EDID v1 结构解析 =====
    fun parseEdid(b: ByteArray): EdidInfo {
        // Shorter input yields an all-null EdidInfo rather than an exception.
        if (b.size < 128) return EdidInfo(null, null, null, null, null, null)
        // PnP 厂商码:offset 8~9 = 3 个 5-bit 字母(big-endian, 1 = 'A')
        val mfg = ((b[8].toInt() and 0xFF) shl 8) or (b[9].toInt() and 0xFF)
        // Example: bytes 0x41 0x0C give mfg 0x410C. Its three fields are 16, 8 and 12, which map
        // to "PHL".
        val letters = intArrayOf((mfg shr 10) and 0x1F, (mfg shr 5) and 0x1F, mfg and 0x1F)
        // A letter code of 0 or above 26 makes the whole vendor code null.
        val pnp = if (letters.all { it in 1..26 })
            String(CharArray(3) { 'A' + letters[it] - 1 })
        else null
        // offset 12~15 = 32-bit serial LE. 0 = 未设置
        val edidSerial = if (b.size >= 16) {
            // Example: bytes 12..15 of 01 00 00 00 give v = 1 and "00000001". A value with the top
            // bit set is negative, but %08X still prints eight hex digits.
            val v = ((b[15].toInt() and 0xFF) shl 24) or ((b[14].toInt() and 0xFF) shl 16) or
                    ((b[13].toInt() and 0xFF) shl 8) or (b[12].toInt() and 0xFF)
            v.takeIf { it != 0 }?.let { String.format("%08X", it) }
        } else null

        var name: String? = null
        var serial: String? = null
        // Display Descriptor blocks 在 offset 54, 72, 90, 108, 各 18 字节
        for (off in intArrayOf(54, 72, 90, 108)) {
            // This never triggers once the 128-byte check has passed, since the last block ends at
            // offset 126.
            if (off + 18 > b.size) break
            // 0x00 0x00 0x00 [tag] 0x00 [13 bytes text]
            if (b[off].toInt() != 0 || b[off + 1].toInt() != 0) continue
            val tag = b[off + 3].toInt() and 0xFF
            // The text is the 13 bytes after the five-byte block header, with padding newlines,
            // spaces and NULs trimmed.
            val txt = String(b, off + 5, 13, Charsets.US_ASCII).trim('\n', ' ', '\r', '\u0000')
            if (txt.isEmpty()) continue
            when (tag) {
                // Only the first nonblank descriptor of each tag is kept, and other tags are
                // ignored.
                0xFC -> if (name == null) name = txt         // Display Name / Model
                0xFF -> if (serial == null) serial = txt     // Product Serial Number
            }
        }
        // Device ID and description are unknown here and are left null for the caller to fill.
        return EdidInfo(pnp, name, serial, edidSerial, null, null)
    }

    /**
     * This predefined root key value is turned into a handle with Pointer.createConstant for
     * RegOpenKeyExW.
     */
    private const val HKEY_LOCAL_MACHINE = 0x80000002L
    private const val KEY_READ = 0x20019
    private const val KEY_WOW64_64KEY = 0x100  // 让 32 位进程也读到 64 位注册表视图
}
