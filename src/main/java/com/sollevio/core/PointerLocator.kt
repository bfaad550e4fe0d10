package com.sollevio.core

/**
 * 按 OS 实现的"鼠标当前落在哪台显示器上"检测器。
 */
interface PointerLocator {

    /** 鼠标落在 [monitors] 之一里就返回对应 monitorId，否则返回 null。 */
    fun monitorIdUnderPointer(monitors: List<Monitor>): String?

    /** 最近一次失败的可读原因（UI 显示用）。 */
    fun lastReason(): String

    /** 当前平台是否可用（不支持的平台为 false，调用方据此在 UI 上给"暂不支持"提示）。 */
    fun available(): Boolean
}

/**
 * 把显示器 id 的前 8 个 hex 字符解析为 (manufacturerId, productCode)：
 * 前 4 位原样作为厂商 ID，后 4 位按字节交换得到产品码。不足 8 位或不是 hex 时返回 null。
 */
fun edidKeyOf(id: String): Pair<Int, Int>? {
    if (id.length < 8) return null
    val mfrRaw = id.substring(0, 4).toIntOrNull(16) ?: return null
    val prodRaw = id.substring(4, 8).toIntOrNull(16) ?: return null
    // The two bytes are swapped, for example 0x1234 becomes 0x3412.
    val prod = ((prodRaw and 0xFF) shl 8) or ((prodRaw shr 8) and 0xFF)
    return mfrRaw to prod
}

/**
 * 把 EDID 打包的 15 位厂商 ID 解码成 3 字母 PnP 代码（每 5 位一个字母，1..26 → A..Z）；
 * 任一字段超过 26 时返回 null。
 */
fun pnpFromVendor(vendor: Int): String? {
    val c1 = (vendor shr 10) and 0x1F; val c2 = (vendor shr 5) and 0x1F; val c3 = vendor and 0x1F
    // A zero field is not rejected and becomes '@' (code 64).
    if (c1 > 26 || c2 > 26 || c3 > 26) return null
    // 64 + 1 gives 'A', so field values 1..26 map to A..Z.
    return "" + (64 + c1).toChar() + (64 + c2).toChar() + (64 + c3).toChar()
}
