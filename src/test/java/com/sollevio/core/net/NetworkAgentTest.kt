/*
 * Starts a real NetworkAgent on a free loopback TCP port with pairing code 123456 and talks to it
 * through ProtoClient as peer agent-b. Every config change the agent makes is captured in changes,
 * so the tests read the newest entry to see what pairing or a settings push did. Pairing is the
 * only call allowed without a token. The token it returns must accompany every later request, and
 * the agent is stopped after each test.
 */
package com.sollevio.core.net

import com.sollevio.core.AppConfig
import com.sollevio.core.ClipboardSync
import com.sollevio.core.ConfigStore
import com.sollevio.core.Host
import com.sollevio.core.InputPayload
import com.sollevio.core.NetworkConfig
import com.sollevio.core.StubDdcController
import java.io.File
import java.net.ServerSocket
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NetworkAgentTest {
    /**
     * This block runs before the property initializers below it, so the agent never loads a config
     * saved by an earlier test.
     */
    init {
        File(System.getenv("SS_CONFIG_DIR"), "config.json").delete()
    }

    private val port = ServerSocket(0).use { it.localPort }
    private val config = AppConfig(network = NetworkConfig(agentId = "agent-a", agentName = "alpha", tcpPort = port, pairingCode = "123456"))
    private val changes = mutableListOf<AppConfig>()
    private val clipboard = ClipboardSync({ config }, { NetworkCoordinator.PushResult(0, "") })
    /**
     * The agent owns the clipboard sync whose remote states the third test inspects.
     */
    private val agent = NetworkAgent(config, StubDdcController(), ConfigStore, { changes += it }, clipboard).apply { start() }

    @AfterEach
    fun stop() = agent.stop()

    /**
     * A null token connects without credentials, as pairing does.
     */
    private fun client(token: String?) = ProtoClient("127.0.0.1", port, "agent-b", "beta", token)

    private fun pair(code: String) =
        client(null).call(PairRequest(code, "agent-b", "beta", "127.0.0.1", 1), requireAuth = false).second as PairResponse

    @Test
    fun `pairing hands out the token that every request needs`() {
        // Without a token the handshake reports not authed, and the request is answered with
        // auth_required.
        val (anon, refused) = client(null).call(ListMonitors("agent-b"), requireAuth = false)
        assertFalse(anon.authed)
        assertEquals(ErrorMsg("auth_required"), refused)
        assertEquals(PairResponse(false, agentName = "alpha", error = "pair_code_wrong"), pair("000000"))

        val token = pair("123456").token!!
        assertEquals("agent-b", changes.last().network.trustedPeers.single().agentId)
        val (welcome, list) = client(token).call(ListMonitors("agent-b"))
        assertTrue(welcome.authed)
        assertEquals(MonitorList(emptyList(), "alpha"), list)
        // The stub controller has no monitor "m", so the authorized write returns false.
        assertEquals(SetResult("m", false), client(token).call(SetInput("m", 0x11, "agent-b")).second)
        val (forged, nothing) = client("forged").call(ListMonitors("agent-b"))
        assertFalse(forged.authed)
        // A forged token gets an unauthed welcome and no reply at all.
        assertNull(nothing)

        // 窗口里重新生成配对码后，agent 按新码核对
        agent.syncConfig(changes.last().copy(network = changes.last().network.copy(pairingCode = "654321")))
        assertEquals("pair_code_wrong", pair("123456").error)
        assertTrue(pair("654321").ok)
    }

    @Test
    fun `five wrong pairing codes in a row lock pairing, even for the right code`() {
        repeat(5) { assertEquals("pair_code_wrong", pair("000000").error) }
        // Five straight failures lock pairing, so even the correct code is refused with
        // pair_locked.
        assertEquals(PairResponse(false, agentName = "alpha", error = "pair_locked"), pair("123456"))
    }

    @Test
    fun `a paired peer's settings, clipboard and input requests are answered`() {
        val token = pair("123456").token!!
        val settings = SharedSettings(
            fromAgentId = "agent-b", fromName = "beta", fromOs = "macOS",
            hotkeys = mapOf("input:host:local" to "Ctrl+Alt+2"), ts = System.currentTimeMillis(),
        )
        assertEquals(SettingsAck(true, settings.ts), client(token).call(SettingsPush(settings)).second)
        assertEquals(Host("agent-b", "beta", "macOS", false), changes.last().hosts.first { it.id == "agent-b" })
        // The sender's hotkey for its own machine is stored here under the sender's agentId.
        assertEquals("Ctrl+Alt+2", changes.last().hotkeys["input:host:agent-b"])

        val meta = ClipMeta("agent-b", "text", 5, textLen = 5, hash = "h", ts = 42)
        assertEquals(ClipboardResult(true), client(token).call(meta).second)
        assertEquals(mapOf("agent-b" to meta), clipboard.remoteClipboardStates())
        // Nothing is offered at this point, so the fetch stream ends with no_offer.
        assertEquals(ClipEnd(false, error = "no_offer"), client(token).streamFetch(ClipFetch("agent-b")) {})

        val push = InputEventPush("agent-b", 1, listOf(InputPayload.Key(0x04, true)))
        // The agent was built without input sync, so pushed input events are refused.
        assertEquals(InputResult(false, "input_unavailable"), client(token).call(push).second)
    }
}
