/*
 * Runs two real app processes in probe mode against each other. Alpha listens and prints its
 * pairing code; beta first fails with a wrong code, then pairs, then sends typed text. Each
 * process gets its own config dir and a free TCP port. It also gets its own discovery port, with
 * the other's as its peer list, and injection logging is on so alpha's output shows every injected
 * event. The test then compares beta's "sent" lines with alpha's "injected" lines, in exact order.
 */
package com.sollevio

import java.io.File
import java.net.DatagramSocket
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** 两个进程、同一网络命名空间：A 监听，B 配对后发送，A 按序注入 B 发出的事件。 */
class ProbeTest {
    /**
     * deleteRecursively runs on construction, so each run starts without pairing state left from
     * earlier runs.
     */
    private val root = File("target/probe-test").apply { deleteRecursively() }
    /**
     * Binding port 0 and closing the socket picks a free UDP port for each side.
     */
    private val udpA = DatagramSocket(0).use { it.localPort }
    private val udpB = DatagramSocket(0).use { it.localPort }

    private fun probe(name: String, udp: Int, otherUdp: Int, vararg args: String): Process {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val pb = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.sollevio.MainKt", "probe", *args)
            .redirectErrorStream(true)
        pb.environment() += mapOf(
            "SS_CONFIG_DIR" to File(root, name).path, "SS_AGENT_NAME" to name,
            "SS_TCP_PORT" to ServerSocket(0).use { it.localPort }.toString(),
            "SS_DISCOVERY_PORT" to "$udp", "SS_DISCOVERY_PORTS" to "$otherUdp", "SS_INPUT_INJECT_LOG" to "1",
        )
        return pb.start()
    }

    private fun finish(p: Process): Pair<Int, String> {
        // Output is read to the end before waiting, so a full pipe cannot stall the child process.
        val out = p.inputStream.bufferedReader().readText()
        assertTrue(p.waitFor(60, TimeUnit.SECONDS))
        return p.exitValue() to out
    }

    @Test
    fun `events sent by one instance are injected by the other in order`() {
        val listener = probe("alpha", udpA, udpB, "listen")
        val lines = CopyOnWriteArrayList<String>()
        // The listener never exits by itself, so its output is drained on a daemon thread into a
        // thread-safe list that the test thread polls.
        Thread { listener.inputStream.bufferedReader().forEachLine { lines += it } }.apply { isDaemon = true; start() }
        try {
            val deadline = System.currentTimeMillis() + 30_000
            while (lines.none { "配对码" in it } && System.currentTimeMillis() < deadline) Thread.sleep(100)
            // The null assertion fails if no six-digit code appeared within the 30 s wait.
            val code = Regex("配对码 (\\d{6})").find(lines.joinToString("\n"))!!.groupValues[1]

            val (wrongRc, wrongOut) = finish(probe("beta", udpB, udpA, "pair", "alpha", "000000"))
            assertNotEquals(0, wrongRc)
            assertTrue("pair_code_wrong" in wrongOut, wrongOut)
            assertEquals(0, finish(probe("beta", udpB, udpA, "pair", "alpha", code)).first)

            val (sendRc, sendOut) = finish(probe("beta", udpB, udpA, "send", "alpha", "Hi"))
            assertEquals(0, sendRc, sendOut)
            val sent = sendOut.lines().filter { it.startsWith("[probe] 发出 ") }.map { it.removePrefix("[probe] 发出 ") }
            // Sending "Hi" must produce exactly 12 events, and the same lines must then show up as
            // injected, in the same order.
            assertEquals(12, sent.size)
            val injected = { lines.filter { it.startsWith("  [注入] ") }.map { it.removePrefix("  [注入] ") } }
            val end = System.currentTimeMillis() + 10_000
            while (injected().size < sent.size && System.currentTimeMillis() < end) Thread.sleep(100)
            assertEquals(sent, injected())
            assertTrue("键 H 按下" in sent)
        } finally {
            listener.destroy()
        }
    }
}
