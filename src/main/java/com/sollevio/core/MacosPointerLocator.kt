/*
 * Finds which known monitor sits under the mouse pointer on macOS. monitorIdUnderPointer asks
 * cgIdUnderPointer for a numeric display id, which comes from the AWT device holding the pointer.
 * It then reads that display's vendor and model numbers through CoreGraphics and matches them
 * against the given monitors. The shared reason field records why the latest lookup failed, and
 * lastReason exposes it.
 */
package com.sollevio.core

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.ptr.IntByReference
import java.awt.GraphicsDevice
import java.awt.GraphicsEnvironment
import java.awt.MouseInfo

/**
 * macOS 版 [PointerLocator]：通过 **CoreGraphics 直调** + **AWT 定位鼠标**。
 *
 * 识别逻辑：
 *  1. [java.awt.MouseInfo] 拿到鼠标所在的 AWT 显示（其 id 形如 "Display N"）；拿不到时按鼠标
 *     全局坐标与 [GraphicsDevice.getDefaultConfiguration] 的 bounds 找到对应显示。
 *  2. `N` 当作 CGDirectDisplayID，调用 `CGDisplayVendorNumber` / `CGDisplayModelNumber`
 *     拿到鼠标底下这块屏的 EDID PNP + 型号。
 *  3. 用 [Monitor.id]（以 PNP+型号 拼出来的本机稳定键）反查匹配的显示器。
 */
internal class MacosPointerLocator : PointerLocator {

    companion object {
        private interface CoreGraphics : Library {
            fun CGDisplayVendorNumber(display: Int): Int
            fun CGDisplayModelNumber(display: Int): Int
            fun CGGetActiveDisplayList(max: Int, ids: IntArray, count: IntByReference?): Int
        }

        /**
         * Loaded once for the class, and any load failure leaves null. In that case available() is
         * false and lookups stop with a reason.
         */
        private val cg: CoreGraphics? = runCatching {
            Native.load("CoreGraphics", CoreGraphics::class.java)
        }.getOrNull()

        /**
         * Size of the id buffer passed to CGGetActiveDisplayList, so at most this many ids come
         * back.
         */
        private const val K_CG_MAX_DISPLAYS = 16
    }

    /**
     * Volatile so a caller on another thread reading lastReason() sees the latest failure cause.
     */
    @Volatile private var reason = ""

    override fun available(): Boolean = cg != null

    override fun lastReason(): String = reason

    override fun monitorIdUnderPointer(monitors: List<Monitor>): String? {
        if (monitors.isEmpty()) { reason = "还没有识别到任何显示器"; return null }
        // 先记下笼统原因；cgIdUnderPointer 知道具体原因时会改写它，不再被这里盖掉
        reason = "拿不到鼠标所在的屏幕（无法访问鼠标位置）"
        // A null here keeps either a reason set inside cgIdUnderPointer or the generic one above,
        // for example when no device contains the pointer.
        val cgId = cgIdUnderPointer() ?: return null
        val c = cg ?: run { reason = "无法调用 CoreGraphics（拿不到显示器厂商/型号）"; return null }
        val vendor = c.CGDisplayVendorNumber(cgId)
        val model = c.CGDisplayModelNumber(cgId)
        // 优先按本机稳定键（PNP+型号）匹配。
        monitors.firstOrNull { m ->
            val key = edidKeyOf(m.id) ?: return@firstOrNull false
            // Monitors whose id yields no key are skipped rather than matched.
            key.first == vendor && key.second == model
        }?.let { return it.id }
        // 退一步：按 PNP 厂商码匹配，仅当同品牌只有一台时采用。
        val brand = pnpFromVendor(vendor)
        if (brand != null) {
            // With two monitors of the same brand the match is ambiguous, so no id is returned.
            monitors.filter { it.brand == brand }.takeIf { it.size == 1 }?.let { return it.first().id }
        }
        // For example, vendor 0x10AC and model 0xA0B2 format as 10AC and A0B2.
        reason = "鼠标所在的屏幕（厂商 %04X / 型号 %04X）没有对上任何已知显示器".format(vendor, model)
        return null
    }

    /** MouseInfo 拿鼠标所在显示 → 取其 AWT 显示 id → 当作 CGDirectDisplayID 用。 */
    private fun cgIdUnderPointer(): Int? {
        val info = runCatching { MouseInfo.getPointerInfo() }
            .getOrElse {
                reason = "读取鼠标位置失败：${it.message}"
                return null
            } ?: run {
                reason = "系统没有提供鼠标位置（无图形会话？）"
                return null
            }
        // AWT 显示 id 常形如 "Display 1"（macOS 上通常等于 CGDirectDisplayID）。
        cgIdOf(info.device)?.let { return it }
        // 退化：按鼠标点坐标扫所有 AWT 显示，找第一块包含它的。
        val p = info.location ?: return null
        val ge = GraphicsEnvironment.getLocalGraphicsEnvironment()
        return ge.screenDevices
            .firstOrNull { dev ->
                val b = dev.defaultConfiguration.bounds
                // The earliest device in screenDevices whose bounds contain the point wins.
                b.contains(p)
            }?.let { cgIdOf(it) }
    }

    private fun cgIdOf(device: GraphicsDevice?): Int? {
        val id = device?.iDstring ?: return null
        // "Display 3" gives 3, while an id without digits, or with a number too large for Int,
        // gives null.
        return Regex("""Display\s*(\d+)""").find(id)?.groupValues?.get(1)?.toIntOrNull()
    }

    /** 列出 macOS 活动显示的 CG id。 */
    @Suppress("unused")
    internal fun activeCgIds(): IntArray {
        val c = cg ?: return intArrayOf()
        val ids = IntArray(K_CG_MAX_DISPLAYS)
        val cnt = IntByReference()
        val rc = c.CGGetActiveDisplayList(K_CG_MAX_DISPLAYS, ids, cnt)
        // A nonzero result is treated as failure, giving an empty array.
        if (rc != 0) return intArrayOf()
        // Trims the buffer to the reported count, so a count of 2 keeps the first two ids.
        return ids.copyOf(cnt.value)
    }
}
