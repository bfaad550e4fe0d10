/*
 * Starts two LanNodes on one shared discovery port, with a stopped and restarted first. It then
 * polls for up to 8 s until b lists a with a's TCP port. This checks that a node which has been
 * restarted still works fully.
 */
package com.sollevio.core.net

import com.sollevio.core.NetworkConfig
import java.net.DatagramSocket
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LanNodeTest {
    @Test
    fun `a node switched off and on again is still found by its peer`() {
        // Opening and closing a socket on port 0 yields a currently free UDP port, which both
        // nodes then use.
        val port = DatagramSocket(0).use { it.localPort }
        val a = LanNode(NetworkConfig(agentId = "lan-a", agentName = "alpha", tcpPort = 47100, discoveryPort = port))
        val b = LanNode(NetworkConfig(agentId = "lan-b", agentName = "beta", tcpPort = 47101, discoveryPort = port))
        // 只有 a 重新开启后发出的 beacon 能让 b 看见它
        a.start(); a.stop(); a.start(); b.start()
        try {
            val end = System.currentTimeMillis() + 8_000
            while (b.discoveredPeers().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(100)
            assertEquals(listOf("lan-a" to 47100), b.discoveredPeers().map { it.agentId to it.tcpPort })
        } finally {
            a.stop(); b.stop()
        }
    }
}
