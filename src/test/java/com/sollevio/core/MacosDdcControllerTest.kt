/*
 * Runs MacosDdcController against a scripted helper executable. The helper keeps its monitor state
 * in a JSON file under a per-test temp directory, so writes in one test never show in another. The
 * controller parses the helper's listing into Monitor values, and set and get go through the same
 * helper. The last test layers FederatedDdcController and SceneExecutor on top. It checks that a
 * scene finds each monitor's port bound to the target host and writes that port.
 */
package com.sollevio.core

import com.sollevio.core.net.FederatedDdcController
import com.sollevio.core.net.NetworkCoordinator
import java.io.File
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** 用 stubs/ddc-helper 替身跑 MacosDdcController；每个测试一份独立的替身状态文件。 */
class MacosDdcControllerTest {
    @TempDir lateinit var tmp: Path

    private val dell = "10ACA0E1-0000-0000-1E1F-0104B53C2278"
    private val phl = "410C08F4-0000-0000-2A1E-0103803C2278"

    /**
     * The state path reaches the helper as an environment variable, so a second controller within
     * the same test sees the same state.
     */
    private fun controller() = MacosDdcController(
        File("stubs/ddc-helper").absolutePath,
        mapOf("SS_DDC_HELPER_STATE" to tmp.resolve("state.json").toString()),
    )

    @Test
    fun `list reads ids, brand from the uuid, inputs from caps and the current input`() {
        val mons = controller().listMonitors().associateBy { it.id }
        assertEquals(setOf(dell, phl), mons.keys)
        assertEquals("DEL", mons.getValue(dell).brand)
        // 名称 272S1AE 不提品牌，品牌来自 uuid 前 4 位 410C。
        assertEquals("PHL", mons.getValue(phl).brand)
        assertEquals("PHL 272S1AE", mons.getValue(phl).friendlyName)
        // Input lists come from each monitor's capabilities, so they differ per model and
        // inputsPresumed stays false.
        assertEquals(listOf(0x0F, 0x11, 0x1B), mons.getValue(dell).inputs.map { it.code })
        assertEquals(listOf(0x0F, 0x11, 0x12), mons.getValue(phl).inputs.map { it.code })
        assertFalse(mons.getValue(phl).inputsPresumed)
        assertEquals(0x0F, mons.getValue(dell).currentInput)
        assertEquals(0x11, mons.getValue(phl).currentInput)
        assertEquals("7XK2N93", mons.getValue(dell).serial)
    }

    @Test
    fun `set then get, and a code missing from the capabilities is refused`() {
        val c = controller()
        assertTrue(c.setInputSource(dell, 0x1B))
        assertEquals(0x1B, c.getInputSource(dell))
        // The PHL capabilities lack 0x1B, so the write is refused and its input stays at 0x11.
        assertFalse(c.setInputSource(phl, 0x1B))
        assertEquals(0x11, c.getInputSource(phl))
        assertTrue(c.diagnose().contains("refused"))
    }

    @Test
    fun `a missing helper gives nothing and says so`() {
        // A path with no executable gives empty or null results instead of throwing, and
        // backendStatus reports that no backend is available.
        val c = MacosDdcController(tmp.resolve("no-such-helper").toString())
        assertTrue(c.listMonitors().isEmpty())
        assertNull(c.getInputSource(dell))
        assertFalse(c.setInputSource(dell, 0x11))
        assertTrue(c.backendStatus().startsWith("无可用 DDC 后端"))
    }

    @Test
    fun `a scene through the federated controller switches both monitors`() {
        val mac = controller()
        // The coordinator is never started, so no peers are known and the scene's writes land on
        // the local helper.
        val coordinator = NetworkCoordinator(AppConfig(), ConfigStore) // 不 start：不联网
        val fed = FederatedDdcController(mac, coordinator)
        val pc = Host("pc-1", "Windows PC", "Windows", isLocal = false)
        val scene = Scene("去 PC", mapOf(dell to pc.id, phl to pc.id))
        val config = AppConfig(
            monitors = fed.listMonitors(),
            hosts = listOf(Host(LOCAL_HOST_ID, "Mac", "macOS", isLocal = true), pc),
            scenes = listOf(scene),
        ).bindPort(dell, 0x0F, LOCAL_HOST_ID).bindPort(dell, 0x11, pc.id)
            .bindPort(phl, 0x11, LOCAL_HOST_ID).bindPort(phl, 0x12, pc.id)
        val recorded = mutableMapOf<String, Int>()
        // For pc the scene picks the port bound to pc on each monitor: 0x11 on the Dell and 0x12
        // on the Philips. The test sees these both through onRecordInput and by reading them back
        // from the helper.
        SceneExecutor.apply(scene, config, fed, NoopPointerLocator(), onRecordInput = { id, code -> recorded[id] = code })
        assertEquals(mapOf(dell to 0x11, phl to 0x12), recorded)
        assertEquals(0x11, mac.getInputSource(dell))
        assertEquals(0x12, mac.getInputSource(phl))
    }
}
