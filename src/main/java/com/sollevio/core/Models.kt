/*
 * Holds the shared helpers for hosts, hotkey keys and monitors: identifying the local machine,
 * building and parsing hotkey map keys, guessing monitor brands and input ports, and matching
 * monitors that are the same physical display. normalizeLocalHostRefs rewrites config references
 * from the agent id to LOCAL_HOST_ID using inputHostHotkeyKey. Brand inference runs through the
 * EDID code, the display name, the uuid-derived code and then the model table. Display identity is
 * checked with physicalKeyOf and brandModelKeyOf, and isSamePhysicalDisplay feeds dedupeMonitors.
 */
package com.sollevio.core

import java.net.InetAddress

/**
 * 本机主机节点的特殊 id。
 */
const val LOCAL_HOST_ID = "local"

/** "接回输入源"全局热键的哨兵键。 */
const val INPUT_TAKEBACK_HOTKEY_KEY = "input:takeback"
const val DEFAULT_INPUT_TAKEBACK_HOTKEY = "Ctrl+Alt+Shift+0"

/** 把本机节点的老 id（agentId）规范为 LOCAL_HOST_ID。仅对本机：scene 的 pointerTargetHost/hostAssignments、
 *  hotkeys 的 "input:host:<老id>" 键。 */
fun AppConfig.normalizeLocalHostRefs(): AppConfig {
    val aid = network.agentId
    // With no agent id there is nothing to match, so the same config instance is returned.
    if (aid.isBlank()) return this
    // Scenes with no reference to the agent id are reused unchanged; the others get a copy with
    // each matching host value replaced.
    val newScenes = scenes.map { sc ->
        if (sc.hostAssignments.values.none { it == aid } && sc.pointerTargetHost != aid) sc else sc.copy(
            hostAssignments = sc.hostAssignments.mapValues { if (it.value == aid) LOCAL_HOST_ID else it.value },
            pointerTargetHost = sc.pointerTargetHost?.let { if (it == aid) LOCAL_HOST_ID else it },
        )
    }
    // Only the key "input:host:<agentId>" is renamed; hotkey values and every other key are kept.
    val newHotkeys = hotkeys.mapKeys { (k, _) ->
        if (k.startsWith("input:host:") && k.removePrefix("input:host:") == aid) inputHostHotkeyKey(LOCAL_HOST_ID) else k
    }
    return copy(scenes = newScenes, hotkeys = newHotkeys)
}

private val KNOWN_PNP = setOf("PHL","AOC","DEL","SAM","SNY","HWP","LEN","GSM","LGD","MSI","ACR","NEC","EIZ","BNQ","ACI","VIEW","IVM","ANX")
private val MODEL_BRANDS: Map<String, String> = mapOf("Q27G50F" to "AOC")

/** 本机探测（用 System 属性与本机主机名）。 */
fun detectLocalHost(): Host {
    val osRaw = System.getProperty("os.name")
    // Matching is case-insensitive and checked in order, so any unrecognised OS name is kept
    // verbatim.
    val os = when {
        osRaw.contains("win", ignoreCase = true) -> "Windows"
        osRaw.contains("mac", ignoreCase = true) -> "macOS"
        osRaw.contains("linux", ignoreCase = true) -> "Linux"
        else -> osRaw
    }
    // A failed or blank lookup falls through to the COMPUTERNAME environment variable and then to
    // a fixed label, so the name is never null.
    val hostName = try {
        InetAddress.getLocalHost().hostName?.takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        null
    } ?: System.getenv("COMPUTERNAME") ?: "本机"
    return Host(id = LOCAL_HOST_ID, name = hostName, os = os, isLocal = true)
}

/** scene 快捷键的键：按场景名，带前缀免与别类热键撞键。 */
fun sceneKeyOf(scene: String) = "scene:$scene"

/** "切到某主机当前输入"热键的键。 */
fun inputHostHotkeyKey(hostId: String) = "input:host:$hostId"

/** 输入源热键键 → 按下哪台机切输入源。""/非法 → null（不切）。takeback 恒 local。 */
fun inputHotkeyHostOf(key: String): String? = when {
    key == INPUT_TAKEBACK_HOTKEY_KEY -> LOCAL_HOST_ID
    // "input:host:" with nothing after it yields null rather than an empty host id.
    key.startsWith("input:host:") -> key.removePrefix("input:host:").ifEmpty { null }
    else -> null
}

/** scene 热键键 → 场景名；非 scene 类热键 → null。 */
fun sceneNameOfHotkeyKey(key: String): String? =
    key.removePrefix("scene:").let { if (it == key || it.isEmpty()) null else it }

fun defaultInputs(): List<InputSource> =
    listOf(InputSource(0x11, "HDMI-1"), InputSource(0x0F, "DP-1"))

private val MODEL_INPUT_PORTS: Map<String, List<InputSource>> = mapOf(
    "Q27G50F" to listOf(InputSource(0x11, "HDMI-1"), InputSource(0x0F, "DP-1")),
    "345B1CR" to listOf(InputSource(0x11, "HDMI-1"), InputSource(0x12, "HDMI-2"), InputSource(0x0F, "DP-1")),
    "345B1C" to listOf(InputSource(0x11, "HDMI-1"), InputSource(0x12, "HDMI-2"), InputSource(0x0F, "DP-1")),
)

/** uuid 前 4 位十六进制按 EDID 厂商码（3 个 5 位字母）解码；非已知厂商 → null。 */
fun pnpFromMacUuid(uuid: String): String? {
    val first4 = uuid.take(4)
    // Non-hex or short input returns null here, before toIntOrNull is reached.
    if (first4.length < 4 || first4.any { it !in "0123456789abcdefABCDEF" }) return null
    val w = first4.toIntOrNull(16) ?: return null
    // Three 5-bit fields become letters via '@' + n; for example 0x10AC gives 4, 5 and 12, which
    // is "DEL".
    val a = (w shr 10) and 0x1F
    val b = (w shr 5) and 0x1F
    val c = w and 0x1F
    if (a > 26 || b > 26 || c > 26) return null
    val pnp = "${('@' + a)}${('@' + b)}${('@' + c)}"
    return if (pnp in KNOWN_PNP) pnp else null
}

fun inferBrand(name: String, id: String = "", edidPnp: String? = null): String {
    // An EDID code wins only if it is in KNOWN_PNP; otherwise the name is tried next.
    edidPnp?.takeIf { it in KNOWN_PNP }?.let { return it }
    val n = name.uppercase()
    // Checks are substring tests in this order, so the first brand word found in the name decides.
    val fromName = when {
        "PHL" in n || "PHILIPS" in n -> "PHL"
        "AOC" in n -> "AOC"
        "DELL" in n -> "DEL"
        "SAMSUNG" in n -> "SAM"
        "LG" in n -> "GSM"
        "BENQ" in n -> "BNQ"
        "ASUS" in n -> "ACI"
        "ACER" in n -> "ACR"
        "VIEWSONIC" in n -> "VIEW"
        "MSI" in n -> "MSI"
        else -> null
    }
    if (fromName != null) return fromName
    pnpFromMacUuid(id)?.let { return it }
    // The model table is used only after the name and the uuid give no match.
    MODEL_BRANDS.entries.firstOrNull { n.contains(it.key) }?.let { return it.value }
    return "OTH"
}

/**
 * For example, brand "AOC" with name "Q27G3" gives "AOC Q27G3", while "AOC Q27G3" stays unchanged.
 */
fun friendlyNameFor(name: String, brand: String) =
    if (brand == "OTH" || name.contains(brand, ignoreCase = true)) name else "$brand $name"

fun inputsForModel(model: String): List<InputSource> {
    // Spaces and dashes are removed, so "q27g50-f" becomes "Q27G50F" and matches by substring.
    val m = model.uppercase().replace(" ", "").replace("-", "")
    return MODEL_INPUT_PORTS.entries.firstOrNull { it.key in m }?.value ?: defaultInputs()
}

fun physicalKeyOf(monitor: Monitor): String {
    val serial = monitor.serial?.trim()?.uppercase()
    // An all-zero serial counts as no serial and falls back to the brand and model key.
    if (!serial.isNullOrBlank() && serial.any { it != '0' }) {
        val brand = monitor.brand.uppercase().replace(" ", "").replace("-", "").replace("_", "")
        return "$brand|S:$serial"
    }
    return brandModelKeyOf(monitor)
}

fun brandModelKeyOf(monitor: Monitor): String {
    val brand = monitor.brand.uppercase().replace(" ", "").replace("-", "").replace("_", "")
    var model = monitor.model.uppercase().replace(" ", "").replace("-", "").replace("_", "")
    // Removing a repeated brand prefix makes brand "AOC" with model "AOC Q27G3" give "AOC|Q27G3",
    // the same as model "Q27G3".
    if (brand.isNotBlank() && model.startsWith(brand)) model = model.removePrefix(brand)
    return "$brand|$model"
}

fun physicalKeysOf(monitor: Monitor): List<String> =
    listOf(physicalKeyOf(monitor)) + listOf(brandModelKeyOf(monitor)).filter { it != physicalKeyOf(monitor) }

fun validSerialOf(monitor: Monitor): String? {
    val s = monitor.serial?.trim()?.uppercase() ?: return null
    return s.takeIf { it.isNotEmpty() && s.any { c -> c != '0' } }
}

fun isSamePhysicalDisplay(a: Monitor, b: Monitor): Boolean {
    if (physicalKeyOf(a) == physicalKeyOf(b)) return true
    val sa = validSerialOf(a)
    val sb = validSerialOf(b)
    // Two valid serials that differ mean different displays, even when brand and model match.
    if (sa != null && sb != null) return false
    return brandModelKeyOf(a) == brandModelKeyOf(b)
}

/**
 * Keeps the first of each group of matching monitors, in input order.
 */
fun dedupeMonitors(list: List<Monitor>): List<Monitor> =
    list.fold(mutableListOf<Monitor>()) { acc, m ->
        if (acc.none { isSamePhysicalDisplay(it, m) }) acc.add(m)
        acc
    }

/** mon.currentInput 是否是可信读数 = 它落在 mon.inputs 这份输入表里。不可信返回 null = 视为无读数。 */
fun trustedInputOf(mon: Monitor): Int? {
    val input = mon.currentInput ?: return null
    // A reading that is not among the monitor's own input codes counts as no reading.
    return input.takeIf { code -> mon.inputs.any { it.code == code } }
}

fun sampleMonitors() = listOf(
    Monitor("phl-272b", "PHL", "272B", "Philips 272B", true, defaultInputs()),
    Monitor("aoc-q27g3", "AOC", "Q27G3", "AOC Q27G3", true, defaultInputs()),
)

/** 是否演示用的示例显示器（按 id 认）：只给界面演示，不落盘，也不在合并真实显示器时留下。 */
fun isSampleMonitor(m: Monitor): Boolean = sampleMonitors().any { it.id == m.id }
