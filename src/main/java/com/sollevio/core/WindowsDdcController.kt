/*
 * Switches and inspects monitor inputs over DDC/CI on Windows by calling user32 and dxva2 through
 * JNA. Every public operation enumerates the display monitors and opens their physical handles. It
 * then tags each handle with an id built from registry EDID data or a description hash, runs its
 * action on it and destroys the handles. A monitor is selected by comparing ids inside the scan
 * callback, never against a cached list. The outcome of the last input switch is kept in a shared
 * volatile string that diagnose prints.
 */
package com.sollevio.core

import com.sun.jna.Callback
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import java.nio.charset.StandardCharsets

/**
 * Windows 原生 DDC/CI 实现：纯 JNA 直调 **dxva2.dll**，运行时零外部进程、零附带文件。
 *
 * 每次操作都重新枚举并 destroy 物理句柄（见 [scanMonitors]），句柄不跨调用缓存。
 */
class WindowsDdcController : DdcController {

    override fun backendStatus(): String =
        "JNA 直连 dxva2.dll（SetVCPFeature / GetVCPFeatureAndVCPFeatureReply / CapabilitiesRequestAndCapabilitiesReply）+ 注册表 EDID 识别"

    /**
     * Only diagnose repeats the stableId fallback inline, so the report can say which path
     * produced the id: a DeviceID marks the EDID path, and its absence marks the description hash.
     */
    override fun diagnose(): String = buildString {
        scanMonitors { id, pm, edid ->
            val desc = WindowsDisplayIdent.wstr(pm.szPhysicalMonitorDescription)
            val caps = capabilitiesOf(pm.hPhysicalMonitor)
            appendLine("[$id]")
            appendLine("    dxva2 desc : $desc")
            appendLine("    deviceId   : ${edid?.deviceId ?: "?"}")
            appendLine("    stable id  : ${edid?.stableId(desc) ?: "mon-" + desc.hashCode().toString(16)} " +
                    "(${if (edid?.deviceId != null) "DeviceID 唯一" else "描述哈希兜底"})")
            appendLine("    EDID       : pnp=${edid?.pnp ?: "?"} name=${edid?.name ?: "?"} serial=${edid?.serial ?: "?"}")
            appendLine("    handle     : ${if (pm.hPhysicalMonitor != null) "ok" else "null（本机 dxva2 怪癖：NULL 句柄仍可读写，见类注释第 3 条）"}")
            appendLine("    caps 长度  : ${caps?.length ?: "读取失败/不支持"}")
        }
        // A successful switch clears lastOpLog, so this line appears only after a failed or
        // unmatched write.
        if (lastOpLog.isNotEmpty()) appendLine("最近操作: $lastOpLog")
        appendLine("EDID 扫描:")
        appendLine(WindowsDisplayIdent.lastScanLog.ifEmpty { "  （未扫到 EDID，将退回 caps/描述识别）" })
    }.trim()

    // =========================================================================
    // GDI / dxva2 原生结构体与接口映射
    // =========================================================================

    @Structure.FieldOrder("left", "top", "right", "bottom")
    open class RECT : Structure() {
        // The field order fixed by the annotation must match the Win32 RECT layout, because JNA
        // writes fields in that declared order.
        @JvmField var left = 0
        @JvmField var top = 0
        @JvmField var right = 0
        @JvmField var bottom = 0
        class ByReference : RECT(), Structure.ByReference
    }

    /**
     * Mirrors PHYSICAL_MONITOR, a handle followed by a 128-wchar description held as 256 raw bytes
     * that WindowsDisplayIdent.wstr decodes.
     */
    @Structure.FieldOrder("hPhysicalMonitor", "szPhysicalMonitorDescription")
    class PhysicalMonitor : Structure() {
        @JvmField var hPhysicalMonitor: Pointer? = null
        @JvmField var szPhysicalMonitorDescription = ByteArray(256)  // wchar[128]
    }

    private interface User32 : StdCallLibrary {
        fun EnumDisplayMonitors(
            hdc: Pointer?,
            lprcClip: Pointer?,
            lpfnEnum: MonitorEnumProc?,
            dwData: Pointer?
        ): Boolean
        companion object {
            /**
             * The library is bound the first time INSTANCE is touched, and one proxy is shared by
             * every call after that.
             */
            val INSTANCE: User32 = Native.load("user32", User32::class.java)
        }
    }

    private interface Dxva2 : StdCallLibrary {
        fun GetNumberOfPhysicalMonitorsFromHMONITOR(
            hMonitor: Pointer?,
            pdwPhysicalMonitorCount: IntByReference?
        ): Boolean

        fun GetPhysicalMonitorsFromHMONITOR(
            hMonitor: Pointer?,
            dwPhysicalMonitorCount: Int,
            pPhysicalMonitorArray: Array<PhysicalMonitor>?
        ): Boolean

        fun DestroyPhysicalMonitors(
            dwPhysicalMonitorCount: Int,
            pPhysicalMonitorArray: Array<PhysicalMonitor>?
        ): Boolean

        // 同时取回 VCP 类型、当前值与最大值。
        fun GetVCPFeatureAndVCPFeatureReply(
            hMonitor: Pointer?,
            bVCPCode: Byte,
            pvct: IntByReference?,
            pdwCurrentValue: IntByReference?,
            pdwMaximumValue: IntByReference?
        ): Boolean

        fun SetVCPFeature(hMonitor: Pointer?, bVCPCode: Byte, dwNewValue: Int): Boolean

        fun GetCapabilitiesStringLength(
            hMonitor: Pointer?,
            pdwCapabilitiesStringLengthInCharacters: IntByReference?
        ): Boolean

        // 第二参是可写的 LPSTR，声明成 ByteArray 由 JNA 直接回填。
        fun CapabilitiesRequestAndCapabilitiesReply(
            hMonitor: Pointer?,
            pszCapabilitiesString: ByteArray?,
            dwCapabilitiesStringLengthInCharacters: Int
        ): Boolean

        companion object {
            val INSTANCE: Dxva2 = Native.load("dxva2", Dxva2::class.java)
        }
    }

    /**
     * Callback shape that EnumDisplayMonitors invokes once per HMONITOR; returning nonzero asks it
     * to continue.
     */
    interface MonitorEnumProc : Callback {
        fun callback(
            hMonitor: Pointer?,
            hdcMonitor: Pointer?,
            lprcMonitor: RECT.ByReference?,
            dwData: Pointer?
        ): Int
    }

    // =========================================================================
    // 枚举（每次操作重新枚举，句柄不跨调用缓存）
    // =========================================================================

    private inline fun enumMonitors(crossinline block: (Pointer) -> Unit) {
        // EnumDisplayMonitors calls back synchronously on this thread, so block runs before
        // enumMonitors returns. A null hMonitor is skipped but still continues the enumeration.
        val proc = object : MonitorEnumProc {
            override fun callback(
                hMonitor: Pointer?,
                hdcMonitor: Pointer?,
                lprcMonitor: RECT.ByReference?,
                dwData: Pointer?
            ): Int {
                if (hMonitor != null) block(hMonitor)
                return 1
            }
        }
        // The Boolean result is ignored, so a failed enumeration simply visits no monitors and
        // callers get empty or null results.
        User32.INSTANCE.EnumDisplayMonitors(null, null, proc, null)
    }

    /** dxva2 枚举：只拿物理句柄与描述，用完即 destroy，绝不缓存句柄。 */
    private fun eachPhysicalMonitor(hMonitor: Pointer?, action: (PhysicalMonitor) -> Unit) {
        val countRef = IntByReference()
        if (!Dxva2.INSTANCE.GetNumberOfPhysicalMonitorsFromHMONITOR(hMonitor, countRef)) return
        val count = countRef.value
        if (count <= 0) return
        // The count from the first call sizes the array that the second call fills. toArray lays the
        // structs out in one contiguous block, as JNA needs for a Structure[] argument.
        @Suppress("UNCHECKED_CAST")
        val arr = PhysicalMonitor().toArray(count) as Array<PhysicalMonitor>
        try {
            // If the fill fails this returns early, but the finally block still destroys the
            // array.
            if (!Dxva2.INSTANCE.GetPhysicalMonitorsFromHMONITOR(hMonitor, count, arr)) return
            for (pm in arr) {
                try { action(pm) } catch (_: Throwable) { /* 单台句柄坏不影响其它 */ }
            }
        } finally {
            // This runs even after a failed fill or a throwing action, so no handle outlives this
            // call.
            Dxva2.INSTANCE.DestroyPhysicalMonitors(count, arr)
        }
    }

    /**
     * 遍历所有（HMONITOR, 物理句柄）并附上其 EDID 身份。每次调用重新枚举。
     */
    private fun scanMonitors(action: (String, PhysicalMonitor, WindowsDisplayIdent.EdidInfo?) -> Unit) {
        // The EDID map is read once per scan, keyed by GDI device name. gdiDeviceName bridges each
        // HMONITOR to a key, and an unknown name leaves edid null.
        val edids = WindowsDisplayIdent.edidByDeviceName()
        enumMonitors { hMonitor ->
            val gdi = WindowsDisplayIdent.gdiDeviceName(hMonitor)
            val edid = gdi?.let { edids[it] }
            eachPhysicalMonitor(hMonitor) { pm ->
                val desc = WindowsDisplayIdent.wstr(pm.szPhysicalMonitorDescription)
                // Every physical monitor under one HMONITOR receives the same edid, so their ids
                // differ only if stableId makes use of desc.
                action(stableId(edid, desc), pm, edid)
            }
        }
    }

    /** id 策略：优先 EDID 给出的稳定 id → 其次描述哈希兜底。 */
    private fun stableId(edid: WindowsDisplayIdent.EdidInfo?, desc: String): String =
        edid?.stableId(desc) ?: ("mon-" + desc.hashCode().toString(16))

    /** 型号名优先级：EDID 名称 → caps 中的 model(...) → 非通用的设备字符串 → dxva2 描述。 */
    private fun modelName(edid: WindowsDisplayIdent.EdidInfo?, desc: String, caps: String?): String =
        edid?.name?.takeIf { it.isNotBlank() }
            ?: caps?.let { Regex("\\bmodel\\(([^)]*)\\)").find(it)?.groupValues?.get(1)?.trim() }
                ?.takeIf { it.isNotBlank() }
            ?: edid?.deviceString?.takeIf {
                it.isNotBlank() &&
                    !it.equals("Generic PnP Monitor", ignoreCase = true) &&
                    !it.equals("Generic Monitor", ignoreCase = true)
            }
            ?: desc

    // =========================================================================
    // DDC primitives
    // =========================================================================

    companion object {
        /**
         * 最近一次写操作的**人读结果**（成功为空串，失败含原因），供 [diagnose] 展示。
         */
        @Volatile var lastOpLog: String = ""
            private set

        /** 常见 Win32 错误码 → 人读解读。 */
        fun winErrorHint(code: Int): String = when (code) {
            5 -> "拒绝访问：DDC/CI 可能被系统策略或显示器 OSD 禁用"
            6 -> "句柄无效：物理显示器句柄已失效，请重试"
            87 -> "参数错误：VCP 码或取值不被该显示器接受"
            // Code 0 means GetLastError was never set by the failing call, which this maps to a
            // bus timeout rather than an explicit refusal.
            0 -> "未设置错误码，通常是 DDC 总线无响应/超时——检查显示器 OSD 里 DDC/CI 是否开启、线材是否支持"
            else -> "见 WinError.h"
        }
        /** 0x60 = 主输入源。 */
        private const val VCP_INPUT_SOURCE: Byte = 0x60
    }

    override fun getInputSource(monitorId: String): Int? {
        var result: Int? = null
        // Every matching monitor is read, so if several share the id the last successful read
        // wins. A failed read leaves the previous result untouched.
        scanMonitors { id, pm, _ -> if (id == monitorId) inputOf(pm.hPhysicalMonitor)?.let { result = it } }
        return result
    }

    private fun inputOf(handle: Pointer?): Int? {
        val vct = IntByReference(); val cur = IntByReference(); val max = IntByReference()
        // Only the current value is returned; the VCP type and maximum are requested because the
        // call requires their out-parameters.
        return if (Dxva2.INSTANCE.GetVCPFeatureAndVCPFeatureReply(handle, VCP_INPUT_SOURCE, vct, cur, max)) cur.value else null
    }

    /**
     * 对每个显示器读输入源，返回"做了什么 / 成败 / Win32 错误码+解读"。
     * 只读无破坏（不写）。
     */
    fun readTest(): String = buildString {
        // This separates "dxva2 exposed no monitors" from "monitors exist but reads failed".
        var anyEntry = false
        scanMonitors { id, pm, _ ->
            anyEntry = true
            val cur = IntByReference(); val max = IntByReference(); val vct = IntByReference()
            val ok = Dxva2.INSTANCE.GetVCPFeatureAndVCPFeatureReply(pm.hPhysicalMonitor, VCP_INPUT_SOURCE, vct, cur, max)
            if (ok) appendLine("[$id] 读当前输入源 ok = ${cur.value} (max=${max.value})  → 总线存活，写测试见下方")
            else {
                // GetLastError is read right after the failing call, before any other native call
                // can replace it.
                val err = Native.getLastError()
                appendLine("[$id] 读当前输入源失败 GetLastError=$err  → ${winErrorHint(err)}（读失败≠总线死，0x60 读本身常不稳定）")
            }
        }
        if (!anyEntry) appendLine("（dxva2 未暴露任何物理监视器：多为驱动/连接方式问题）")
    }.trim()

    /** 读取 DDC/CI capabilities 字符串；长度不足或读取失败时返回 null。 */
    private fun capabilitiesOf(handle: Pointer?): String? {
        val lenRef = IntByReference()
        if (!Dxva2.INSTANCE.GetCapabilitiesStringLength(handle, lenRef)) return null
        val len = lenRef.value
        // The length counts characters including the terminator, so a length of 1 leaves room only
        // for the NUL.
        if (len <= 1) return null
        val buf = ByteArray(len)
        if (!Dxva2.INSTANCE.CapabilitiesRequestAndCapabilitiesReply(handle, buf, len)) return null
        // Trailing NULs and line breaks from the reply buffer are stripped so the parser sees bare
        // text.
        return String(buf, StandardCharsets.US_ASCII).trim('\u0000', ' ', '\r', '\n')
    }

    override fun listMonitors(): List<Monitor> {
        val out = mutableListOf<Monitor>()
        // The outer catch guards enumeration itself. The inner runCatching drops a single monitor
        // that throws, leaving the others in the list.
        runCatching {
            scanMonitors { id, pm, edid ->
                runCatching {
                    val desc = WindowsDisplayIdent.wstr(pm.szPhysicalMonitorDescription)
                    val handle = pm.hPhysicalMonitor
                    // No second hint is passed, so the brand rests on the description and the EDID
                    // PNP code.
                    val brandSeg = inferBrand(desc, "", edid?.pnp)

                    // capabilities 解析出输入源 → 本显示器真实输入源（discovered=true）；
                    // 读不到或解析为空 → 型号表兜底（discovered=false）。
                    val caps = capabilitiesOf(handle)
                    val model = modelName(edid, desc, caps)
                    // Example: caps listing inputs gives parsed non-empty, so inputs are real and
                    // inputsPresumed is false. Missing caps or an empty parse uses
                    // inputsForModel(model) and sets inputsPresumed true.
                    val parsed = caps?.let { CapabilitiesParser.parseInputSources(it) }.orEmpty()
                    // inputsPresumed is true only when the model table had to be used.
                    val (inputs, discovered) = if (parsed.isNotEmpty()) parsed to true
                                               else inputsForModel(model) to false
                    out.add(
                        Monitor(
                            id = id,
                            brand = brandSeg,
                            model = model,
                            friendlyName = friendlyNameFor(model, brandSeg),
                            supportsDdc = true,
                            inputs = inputs,
                            currentInput = inputOf(handle),
                            serial = edid?.edidSerial?.uppercase()?.takeIf { s -> s.any { it != '0' } },
                            inputsPresumed = !discovered
                        )
                    )
                }
            }
        }.onFailure { t ->
            // 逃生网兜底：任何未预见异常也不冒泡，保持主界面活着。
            System.err.println("[WindowsDdc] listMonitors 异常（已降级为空列表）: ${t.message}")
        }
        return out
    }

    override fun readCapabilities(monitorId: String): String? {
        var caps: String? = null
        // A later duplicate id overwrites caps, even with null if its read fails.
        scanMonitors { id, pm, _ -> if (id == monitorId) caps = capabilitiesOf(pm.hPhysicalMonitor) }
        return caps
    }

    /**
     * Returns null both when capabilities cannot be read and when they parse to no inputs.
     */
    override fun discoverInputSources(monitorId: String): List<InputSource>? =
        readCapabilities(monitorId)?.let { CapabilitiesParser.parseInputSources(it) }?.takeIf { it.isNotEmpty() }

    override fun setInputSource(monitorId: String, code: Int): Boolean {
        var ok = false
        var lastErr = 0
        var matchedAny = 0
        // The switch is sent to every physical monitor whose id matches. ok becomes true if any
        // write succeeds, and lastErr keeps the code from the last failure.
        scanMonitors { id, pm, _ ->
            if (id == monitorId) {
                matchedAny++
                if (Dxva2.INSTANCE.SetVCPFeature(pm.hPhysicalMonitor, VCP_INPUT_SOURCE, code)) ok = true
                else lastErr = Native.getLastError()
            }
        }
        // 把人读结果记下来供诊断显示。
        lastOpLog = when {
            ok -> ""  // 成功则清空
            matchedAny == 0 -> "未找到 id=$monitorId 的物理显示器（可能显示器已重连/EDID 变化，请刷新列表）"
            else -> "SetVCPFeature(0x60, $code) 失败：匹配 $matchedAny 台，GetLastError=$lastErr（${winErrorHint(lastErr)}）"
        }
        return ok
    }
}
