/*
 * Holds the app's persisted settings as one immutable serializable value, with edit methods that
 * each return a modified copy and keep the port bindings, hosts, scenes and hotkey table in step.
 * Port bindings are a per-monitor map from a decimal port-code string to a host id, so each lookup
 * turns the Int code into a string or parses it back. Removing a host cascades into scenes and
 * bindings, while removing or renaming a scene drops or moves its entry, keyed through sceneKeyOf.
 * The receiver is never changed, so callers must keep and persist the returned value.
 */
package com.sollevio.core

import kotlinx.serialization.Serializable

/**
 * 整个 App 的持久化配置。
 * 显示器 [Monitor] 由硬件枚举产生,这里只保存"手动补充"的事实,
 * 以及接入的主机、场景、端口绑定和快捷键。
 *
 * 显示器↔端口的绑定是一一对应的(以 CC 端口号为键,[portBindings])。
 * 主机是独立的层([hosts]),端口绑定引用主机身份 [Host.id],
 * 重命名/新增主机不影响显示器绑定。
 * 场景为屏↔主机分配快照,决定每块显示器指向哪台主机。
 *
 * [inputSync] / [inputFollowsDisplay]:键鼠共享的开关,是独立的全局工作状态,
 * 与场景激活无关。
 */
@Serializable
data class AppConfig(
    val monitors: List<Monitor> = emptyList(),
    /**
     * 多机接入的主机表。新增/重命名/删除主机只改这里,不影响端口绑定。
     * 默认只含一台由 [detectLocalHost] 得到的本机。
     */
    val hosts: List<Host> = listOf(detectLocalHost()),
    val scenes: List<Scene> = emptyList(),
    /**
     * 显示器↔端口绑定:每台显示器拥有一个独立的 port 映射。
     * 外层键是显示器 [Monitor.id];内层键是 CC 端口号(十进制字符串),值是主机 **id**。
     * 走 String 键以保留 JSON 序列化(JSON 对象键必须是字符串),解析在访问方完成。
     */
    val portBindings: Map<String, Map<String, String>> = emptyMap(),
    /**
     * 每台显示器"已知当前输入源"(CC 端口号,按 [Monitor.id] 索引),
     * 作切换后的回退依据;未记录即无回退。
     */
    val knownInputs: Map<String, Int> = emptyMap(),
    /**
     * 快捷键表,键为语义 key(如 "kvm:next"、"input:takeback";场景与主机切换的键
     * 分别由 [sceneKeyOf] 和 [inputHostHotkeyKey] 生成),值为按键串,如 "Ctrl+Alt+Q"。
     */
    val hotkeys: Map<String, String> = mapOf("kvm:next" to "Ctrl+Alt+Q"),
    /** 剪贴板同步,默认开启。 */
    val clipboardSync: Boolean = true,
    /** 剪贴板大内容懒拉取,默认开启。 */
    val clipboardLazy: Boolean = true,
    /** 粘贴时拉取剪贴板内容,默认关闭。 */
    val clipboardPasteFetch: Boolean = false,
    /** 键鼠共享开关,默认关闭。 */
    val inputSync: Boolean = false,
    /** "键鼠随显示",默认开启。 */
    val inputFollowsDisplay: Boolean = true,
    /** LAN 网络设置,见 [NetworkConfig]。 */
    val network: NetworkConfig = NetworkConfig(),
) {
    /** 该显示器上端口号 [code] 当前绑定的主机;未绑定则为 null。 */
    fun hostForPort(monitorId: String, code: Int): Host? {
        // Code 12 is looked up under the key "12"; a missing monitor map or a missing port both
        // return null here.
        val hostId = portBindings[monitorId]?.get(code.toString()) ?: return null
        // A bound id that no longer matches any entry in hosts also yields null.
        return hosts.firstOrNull { it.id == hostId }
    }

    /** 该显示器记录的"已知当前输入源";未记录则为 null。 */
    fun knownInputFor(monitorId: String): Int? = knownInputs[monitorId]

    /**
     * 为该显示器把"已知当前输入源"刷新为 [code]。与旧值相同时返回原对象。
     */
    fun withKnownInput(monitorId: String, code: Int): AppConfig =
        if (knownInputs[monitorId] == code) this
        else copy(knownInputs = knownInputs + (monitorId to code))

    /**
     * 在该显示器上,主机 [hostId] 绑定的端口;未绑定则为 null。一一映射保证至多一个端口
     * (按显示器隔离,不同显示器独立)。
     */
    fun portForHost(monitorId: String, hostId: String): Int? =
        portBindings[monitorId]?.entries?.firstOrNull { it.value == hostId }?.key?.toIntOrNull()

    /** 绑定该显示器端口 [code] → 主机 [hostId];一一映射抢占并清掉该主机与该端口的旧绑定。 */
    fun bindPort(monitorId: String, code: Int, hostId: String): AppConfig {
        // Starts from a mutable copy of this monitor's map, or an empty one if the monitor has no
        // bindings yet.
        val next = (portBindings[monitorId] ?: emptyMap()).toMutableMap()
        // This removal and the next keep the map one-to-one: the host loses its other port and the
        // port loses its other host. For example, {"15":"a","17":"b"} with bindPort(m,17,"a")
        // becomes {"17":"a"}.
        next.entries.removeAll { it.value == hostId }
        next.entries.removeAll { it.key == code.toString() }
        next[code.toString()] = hostId
        // Only this monitor's inner map is replaced; other monitors' bindings stay as they were.
        return copy(portBindings = portBindings + (monitorId to next))
    }

    /** 解绑该显示器主机 [hostId] 的端口绑定;该显示器无绑定时该项删除。 */
    fun unbindPort(monitorId: String, hostId: String): AppConfig {
        val next = (portBindings[monitorId] ?: emptyMap()).toMutableMap()
        next.entries.removeAll { it.value == hostId }
        // A map left empty is dropped rather than stored as {}, matching the cleanup in
        // removeHost.
        val updated = if (next.isEmpty()) portBindings - monitorId else portBindings + (monitorId to next)
        return copy(portBindings = updated)
    }

    /** 新增一台主机。 */
    fun addHost(host: Host): AppConfig = copy(hosts = hosts + host)

    /**
     * 删除一台主机:从各场景中移除分配给它的显示器、清掉场景中它的指针定位,
     * 并移除它的端口绑定(清空后的显示器映射一并删除)。
     */
    fun removeHost(hostId: String): AppConfig {
        // In each scene, monitors assigned to this host are dropped, and a pointer target naming
        // it becomes null.
        val newScenes = scenes.map { sc ->
            val stripped = sc.hostAssignments.filterValues { it != hostId }
            val pointer = sc.pointerTargetHost?.takeIf { it != hostId }
            sc.copy(hostAssignments = stripped, pointerTargetHost = pointer)
        }
        val newHosts = hosts.filter { it.id != hostId }
        // Removes the host from every monitor's map, then drops maps left empty, e.g.
        // {m1:{"15":"a"}, m2:{"15":"b"}} without "a" becomes {m2:{"15":"b"}}.
        val newPortBindings = portBindings
            .mapValues { (_, m) -> m.filterValues { it != hostId } }
            .filterValues { it.isNotEmpty() }
        // Monitors, knownInputs and hotkeys are not touched by host removal.
        return copy(hosts = newHosts, scenes = newScenes, portBindings = newPortBindings)
    }

    /** 按 [Scene.name] 替换同名场景,或追加为新场景。 */
    fun addScene(scene: Scene): AppConfig =
        copy(scenes = scenes.filterNot { it.name == scene.name } + scene)

    /** 删除场景,并清掉它的场景快捷键。 */
    fun removeScene(name: String): AppConfig = copy(
        scenes = scenes.filterNot { it.name == name },
        hotkeys = hotkeys - sceneKeyOf(name),
    )

    /**
     * 重命名场景——**同时**迁移它的场景快捷键,以免改名后绑定悄悄失效。
     * 新老同名时原样返回;老名无快捷键时只改场景名。
     */
    fun renameScene(old: String, new: String): AppConfig {
        if (old == new) return this
        // The old binding is read before its key is removed from the table below.
        val keys = hotkeys[sceneKeyOf(old)]
        val renamedScenes = scenes.map { if (it.name == old) it.copy(name = new) else it }
        // The old key is always removed; when it had a binding, that binding overwrites any hotkey
        // already under the new name, otherwise the new name keeps its own.
        val movedHotkeys = (hotkeys - sceneKeyOf(old))
            .let { if (keys != null) it + (sceneKeyOf(new) to keys) else it }
        return copy(scenes = renamedScenes, hotkeys = movedHotkeys)
    }

    /** 设置某场景的快捷键;空白字符串清除。 */
    fun withSceneHotkey(scene: String, keys: String): AppConfig {
        val k = sceneKeyOf(scene)
        // Whitespace-only input also clears, since isBlank is true for it.
        return if (keys.isBlank()) copy(hotkeys = hotkeys - k)
        else copy(hotkeys = hotkeys + (k to keys))
    }

    /** 快捷键表,未设置收回热键时补上默认值。 */
    fun inputHotkeys(): Map<String, String> =
        hotkeys + (INPUT_TAKEBACK_HOTKEY_KEY to hotkeys[INPUT_TAKEBACK_HOTKEY_KEY].orEmpty().ifBlank { DEFAULT_INPUT_TAKEBACK_HOTKEY })

    /** 设置某输入项的快捷键;空白字符串清除。 */
    fun withInputHotkey(key: String, keys: String): AppConfig =
        if (keys.isBlank()) copy(hotkeys = hotkeys - key)
        else copy(hotkeys = hotkeys + (key to keys))

    /** 某主机输入切换的快捷键(空字符串为未绑定)。 */
    fun inputHostHotkey(hostId: String): String =
        hotkeys[inputHostHotkeyKey(hostId)].orEmpty()

    /** 某场景的快捷键(空字符串为未绑定)。 */
    fun sceneHotkey(scene: String): String =
        hotkeys[sceneKeyOf(scene)].orEmpty()

    /** 一个场景的简短描述(哪块显示器对哪台主机),供场景列表展示。 */
    fun sceneSummary(scene: Scene): String {
        val parts = buildList {
            // A blank pointer target is treated the same as none.
            scene.pointerTargetHost
                ?.takeIf { it.isNotBlank() }
                ?.let { add("鼠标所在屏 → ${hostLabelOf(it)}") }
            // Assignments are listed in map order; a monitor id absent from monitors is shown as
            // the raw id.
            scene.hostAssignments.forEach { (monitorId, hostId) ->
                val name = monitors.firstOrNull { it.id == monitorId }?.friendlyName ?: monitorId
                add("$name → ${hostLabelOf(hostId)}")
            }
        }
        // A scene with no pointer target and no assignments yields the single placeholder text.
        return parts.ifEmpty { listOf("未分配显示器") }.joinToString(" · ")
    }

    /** 主机 [hostId] 的显示名,供渲染;本机统一叫"本机",找不到叫"未知主机"。 */
    private fun hostLabelOf(hostId: String): String {
        val host = hosts.firstOrNull { it.id == hostId } ?: return "未知主机"
        // A local host is always labelled generically, whatever its own name.
        return if (host.isLocal) "本机" else host.displayName()
    }
}
