package com.sollevio.core.net

import com.sollevio.core.Host
import com.sollevio.core.Scene
import kotlinx.serialization.Serializable

/**
 * A snapshot of settings shared by one agent: port bindings, hosts, scenes,
 * hotkeys and monitor inputs, tagged with the sending agent and a timestamp.
 */
@Serializable
data class SharedSettings(
    /** Id, name and OS of the agent that sent this snapshot. */
    val fromAgentId: String = "",
    val fromName: String = "",
    val fromOs: String = "",
    val portBindings: Map<String, Map<String, String>> = emptyMap(),
    val hosts: List<Host> = emptyList(),
    val scenes: List<Scene> = emptyList(),
    val hotkeys: Map<String, String> = emptyMap(),
    val monitorInputs: Map<String, Int> = emptyMap(),
    val ts: Long = 0L,
) {
    /** True when no settings are carried; the sender fields and ts are not considered. */
    fun isEmpty(): Boolean =
        portBindings.isEmpty() && hosts.isEmpty() && scenes.isEmpty() && hotkeys.isEmpty() &&
            monitorInputs.isEmpty()
}
