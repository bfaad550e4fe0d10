/*
 * Defines the display control backend. Implementations must list monitors and read and set input
 * sources, while capability reading, discovery, status and diagnosis have defaults.
 */
package com.sollevio.core

interface DdcController {
    /** 列出所有显示器。 */
    fun listMonitors(): List<Monitor>

    /** 读某屏当前 DDC/CI 输入源，读不到返回 null。 */
    fun getInputSource(monitorId: String): Int?

    /** 切某屏到指定输入源，成功返回 true。 */
    fun setInputSource(monitorId: String, code: Int): Boolean

    /** 读协议能力串，默认不支持，返回 null。 */
    fun readCapabilities(monitorId: String): String? = null

    /**
     * 枚举可切换的输入源：由能力串解析得出；读不到能力串或解析结果为空时返回 null。
     */
    fun discoverInputSources(monitorId: String): List<InputSource>? {
        val caps = readCapabilities(monitorId) ?: return null
        // An empty parse maps to null, so callers see no capability string and no parsed sources
        // the same way.
        return CapabilitiesParser.parseInputSources(caps).ifEmpty { null }
    }
    /** 当前后端状态描述，默认 null。 */
    fun backendStatus(): String? = null

    /** 多行诊断信息，默认无。 */
    fun diagnose(): String? = null
}
