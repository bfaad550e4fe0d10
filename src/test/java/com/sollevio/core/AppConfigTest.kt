/*
 * Exercises AppConfig's immutable edit methods and ConfigStore's save and load round trip. Each
 * edit returns a new config, so the tests chain edits and compare whole maps and lists. Port
 * bindings are stored per monitor as a decimal input code mapped to a host id, which is why 0x11
 * appears as "17" and 0x0F as "15".
 */
package com.sollevio.core

import com.sollevio.core.net.NetworkCoordinator
import com.sollevio.core.net.TopologyEntry
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AppConfigTest {
    private val local = Host(LOCAL_HOST_ID, "desk", "Linux", true)
    private val mac = Host("mac", "mbp", "macOS", false)
    private val pc = Host("pc", "tower", "Windows", false)
    private val config = AppConfig(monitors = sampleMonitors(), hosts = listOf(local, mac, pc))

    @Test
    fun `config is saved and loaded back with its identity, local refs healed`() {
        // Deleting config.json makes load start from scratch, so it generates a fresh identity and
        // a six-digit pairing code.
        File(System.getenv("SS_CONFIG_DIR"), "config.json").delete()
        val first = ConfigStore.load()
        assertTrue(first.network.pairingCode.matches(Regex("\\d{6}")))
        val own = first.network.agentId
        val real = Monitor("dev-1", "DEL", "U2723QE", "DELL U2723QE", true, defaultInputs())
        // The scene points at the machine's own agentId. After load it must be rewritten to
        // LOCAL_HOST_ID, and the host list must come back as just the local host.
        ConfigStore.save(first.copy(inputSync = true, monitors = sampleMonitors() + real, scenes = listOf(Scene("s", pointerTargetHost = own))))
        val again = ConfigStore.load()
        // 演示用的示例显示器不落盘
        assertEquals(listOf(real), again.monitors)
        assertEquals(own, again.network.agentId)
        assertTrue(again.inputSync)
        assertEquals(LOCAL_HOST_ID, again.scenes.single().pointerTargetHost)
        assertTrue(again.hosts.single().isLocal)
    }

    @Test
    fun `ports bind one to one per monitor and topology lists who sits where`() {
        // Each host holds one port per monitor and each port one host. Binding 0x11 to pc drops
        // mac's 0x11 and pc's earlier 0x0F, leaving only "17" → "pc".
        val bound = config.bindPort("phl-272b", 0x11, "mac").bindPort("phl-272b", 0x0F, "pc")
            .bindPort("phl-272b", 0x11, "pc").bindPort("aoc-q27g3", 0x11, "mac")
        assertEquals(mapOf("17" to "pc"), bound.portBindings["phl-272b"])
        assertEquals("mac", bound.hostForPort("aoc-q27g3", 0x11)?.id)
        // The local host is listed with no port. Mac is absent because its only binding is on the
        // other monitor.
        val topology = NetworkCoordinator(bound, ConfigStore).topologyFor(bound.monitors[0])
        assertEquals(listOf(TopologyEntry(local, null), TopologyEntry(pc, 0x11)), topology)
        // Unbinding a monitor's last host removes that monitor's entry altogether rather than
        // leaving an empty inner map.
        assertEquals(emptyMap<String, Map<String, String>>(), bound.unbindPort("phl-272b", "pc").unbindPort("aoc-q27g3", "mac").portBindings)
    }

    @Test
    fun `removing a host strips its bindings and scene targets`() {
        val c = config.bindPort("phl-272b", 0x11, "mac").bindPort("phl-272b", 0x0F, "pc")
            .addScene(Scene("home", mapOf("phl-272b" to "mac", "aoc-q27g3" to "pc"), pointerTargetHost = "mac"))
            .removeHost("mac")
        assertEquals(listOf(local, pc), c.hosts)
        assertEquals(mapOf("15" to "pc"), c.portBindings["phl-272b"])
        assertEquals(Scene("home", mapOf("aoc-q27g3" to "pc")), c.scenes.single())
    }

    @Test
    fun `renaming a scene moves its hotkey and deleting drops it`() {
        val c = config.addScene(Scene("work")).withSceneHotkey("work", "Ctrl+Alt+W").renameScene("work", "office")
        assertEquals("Ctrl+Alt+W", c.sceneHotkey("office"))
        // A scene with no hotkey reads as an empty string, not null.
        assertEquals("", c.sceneHotkey("work"))
        val gone = c.removeScene("office")
        assertTrue(gone.scenes.isEmpty())
        assertNull(gone.hotkeys[sceneKeyOf("office")])
        assertNotEquals(c, gone)
    }
}
