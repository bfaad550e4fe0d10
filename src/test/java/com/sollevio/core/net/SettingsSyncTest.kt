/*
 * Checks how one agent's settings are exported with toShared and merged by a peer with
 * mergeShared. Export replaces local ids with the sender's agentId and keys monitors by brand and
 * serial. That lets the same panel be matched even though each side gives it a different id, and
 * merge maps these keys back to the receiver's own ids. SettingsSync keeps the last accepted
 * timestamp per sender and takes only strictly newer snapshots.
 */
package com.sollevio.core.net

import com.sollevio.core.AppConfig
import com.sollevio.core.Host
import com.sollevio.core.LOCAL_HOST_ID
import com.sollevio.core.Monitor
import com.sollevio.core.NetworkConfig
import com.sollevio.core.Scene
import com.sollevio.core.defaultInputs
import com.sollevio.core.inputHostHotkeyKey
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SettingsSyncTest {
    private fun panel(id: String) = Monitor(id, "PHL", "272B", "PHL 272B", true, defaultInputs(), serial = "SN1")

    // 发送方 A：本机 + 另一台主机 X + 接收方 B；同一块物理屏在两边的 id 不同
    private val sender = AppConfig(
        monitors = listOf(panel("a-1")),
        hosts = listOf(Host(LOCAL_HOST_ID, "alpha-pc", "Windows", true), Host("X", "xeon", "Linux", false), Host("B", "beta", "macOS", false)),
        network = NetworkConfig(agentId = "A"),
    ).bindPort("a-1", 15, LOCAL_HOST_ID).bindPort("a-1", 17, "B")
        .addScene(Scene("work", mapOf("a-1" to LOCAL_HOST_ID), pointerTargetHost = "B"))
        .withKnownInput("a-1", 15)
        .withInputHotkey(inputHostHotkeyKey(LOCAL_HOST_ID), "Ctrl+Alt+1")

    private val receiver = AppConfig(
        monitors = listOf(panel("b-7")),
        hosts = listOf(Host(LOCAL_HOST_ID, "beta", "macOS", true)),
        network = NetworkConfig(agentId = "B"),
    ).withKnownInput("b-7", 17)

    @Test
    fun `shared settings land on the peer in its own view`() {
        val shared = sender.toShared("A", now = 100_000)
        // LOCAL_HOST_ID is exported as "A", and "a-1" becomes a key built from brand and serial.
        assertEquals(mapOf("PHL|S:SN1" to mapOf("15" to "A", "17" to "B")), shared.portBindings)

        // 本机刚在 99s 记过 b-7 的输入码：对端 100s 的快照不够新，保留本机的 17
        val (merged, changed) = receiver.mergeShared(shared) { if (it == "b-7") 99_000 else 0 }
        assertTrue(changed)
        // The receiver's own agentId B folds into its local host, and A and X arrive as new hosts
        // after it.
        assertEquals(listOf(LOCAL_HOST_ID, "A", "X"), merged.hosts.map { it.id })
        assertEquals("alpha-pc", merged.hosts.first { it.id == "A" }.name)
        // The shared serial matches b-7, and "17" → B becomes local on this side.
        assertEquals(mapOf("b-7" to mapOf("15" to "A", "17" to LOCAL_HOST_ID)), merged.portBindings)
        // pointerTargetHost B is the receiver itself, so it becomes LOCAL_HOST_ID.
        assertEquals(Scene("work", mapOf("b-7" to "A"), pointerTargetHost = LOCAL_HOST_ID), merged.scenes.single())
        assertEquals("Ctrl+Alt+1", merged.hotkeys[inputHostHotkeyKey("A")])
        assertEquals(17, merged.knownInputFor("b-7"))

        // 对端快照足够新时采纳它的输入码；合并结果再推回去，A 的 "local" 仍是它自己
        assertEquals(15, receiver.mergeShared(shared).first.knownInputFor("b-7"))
        val back = merged.toShared("B")
        assertEquals(mapOf("15" to "A", "17" to "B"), back.portBindings["PHL|S:SN1"])
        val (round, _) = sender.mergeShared(back)
        // After the round trip, A's bindings read as its own local host again.
        assertEquals(mapOf("15" to LOCAL_HOST_ID, "17" to "B"), round.portBindings["a-1"])
    }

    @Test
    fun `an unknown sender is refused`() {
        val anonymous = sender.toShared("A").copy(fromAgentId = "")
        // An empty fromAgentId returns the receiver unchanged, with changed set to false.
        assertEquals(receiver to false, receiver.mergeShared(anonymous))
        assertFalse(SettingsSync.shouldAccept(anonymous))
        val s = sender.toShared("A", now = 5)
        // mark records ts 5 for A, so a snapshot with the same ts is refused and one with ts 6 is
        // accepted.
        SettingsSync.mark("A", 5)
        assertFalse(SettingsSync.shouldAccept(s))
        assertTrue(SettingsSync.shouldAccept(s.copy(ts = 6)))
    }
}
