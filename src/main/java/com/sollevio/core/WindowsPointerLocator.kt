/*
 * Finds which known monitor the mouse pointer is on. It asks user32 for the cursor position and
 * the monitor under it, then matches that monitor's GDI device name to an EDID record from
 * WindowsDisplayIdent. A match is tried first by the EDID stable id and then by the physical key
 * built from brand and model name. Each failure returns null and stores a message in reason for
 * lastReason.
 */
package com.sollevio.core

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.win32.StdCallLibrary

/**
 * Windows 鼠标定位：`GetCursorPos` → `MonitorFromPoint` → GDI 设备名 →
 * [WindowsDisplayIdent] 的 EDID 稳定 ID；对不上 id 时按 品牌 + 型号名 兜底。
 *
 * 纯 user32 + WindowsDisplayIdent，无 native 库。
 */
class WindowsPointerLocator : PointerLocator {

    private interface User32 : StdCallLibrary {
        fun GetCursorPos(lpPoint: POINT): Boolean
        fun MonitorFromPoint(pt: POINTByValue, dwFlags: Int): Pointer?
    }

    @Structure.FieldOrder("x", "y")
    open class POINT : Structure() {
        @JvmField var x = 0
        @JvmField var y = 0
    }

    /**
     * MonitorFromPoint takes the point by value, so this subclass makes JNA pass the struct's
     * fields rather than a pointer to them.
     */
    class POINTByValue : POINT(), Structure.ByValue

    override fun monitorIdUnderPointer(monitors: List<Monitor>): String? {
        if (monitors.isEmpty()) {
            reason = "还没有识别到任何显示器"
            return null
        }
        val u = u32 ?: run {
            reason = "无法调用 user32"
            return null
        }
        val pt = POINT()
        if (!u.GetCursorPos(pt)) {
            reason = "GetCursorPos 失败"
            return null
        }
        val pbv = POINTByValue().apply {
            x = pt.x
            y = pt.y
        }
        // With MONITOR_DEFAULTTONULL a point outside every monitor yields null instead of the
        // nearest monitor.
        val hMonitor = u.MonitorFromPoint(pbv, MONITOR_DEFAULTTONULL)
        if (hMonitor == null) {
            reason = "鼠标位置不在任何显示器上"
            return null
        }
        val gdi = WindowsDisplayIdent.gdiDeviceName(hMonitor) ?: run {
            reason = "拿不到该显示器的 GDI 设备名"
            return null
        }
        val byGdi = WindowsDisplayIdent.edidByDeviceName()
        val e = byGdi[gdi]
        if (e == null) {
            reason = "「$gdi」没有查到 EDID（设备名可能已变化，请刷新显示器列表）"
            return null
        }
        // 1) 按 EDID 稳定 id 直接对
        val stable = e.stableId("")
        monitors.firstOrNull { it.id == stable }?.let { return it.id }
        // 2) 兜底：按 physicalKeyOf（品牌 + 型号名）对
        val brand = inferBrand(e.name ?: e.deviceString ?: "", "", e.pnp)
        // A throwaway Monitor with an empty id carries only the brand and name, so physicalKeyOf
        // can build the same kind of key as for each known monitor.
        val needKey = physicalKeyOf(Monitor("", brand, e.name ?: e.deviceString ?: "", "", true, emptyList()))
        monitors.firstOrNull { physicalKeyOf(it) == needKey }?.let { return it.id }
        reason = "「$gdi」没有对上任何已知显示器"
        return null
    }

    /**
     * Set only on failure paths, so after a success it still holds the previous failure text.
     */
    @Volatile private var reason: String = ""
    override fun lastReason(): String = reason

    // PointerLocator 统一 API：available + monitorIdUnderPointer
    override fun available(): Boolean = u32 != null

    private companion object {
        /** `MONITOR_DEFAULTTONULL`：点不在任何显示器上时返回 NULL。 */
        const val MONITOR_DEFAULTTONULL = 0

        /**
         * If loading fails, u32 stays null; available then reports false and monitorIdUnderPointer
         * returns null with a reason.
         */
        val u32: User32? = runCatching {
            Native.load("user32", User32::class.java)
        }.getOrNull()
    }
}
