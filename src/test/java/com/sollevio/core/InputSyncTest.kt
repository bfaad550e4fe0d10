/*
 * Drives InputSync with a fake input gateway and a push callback. The callback records every
 * forwarded event and answers with the current accepting value. Forwarding runs off the caller's
 * thread, so the tests poll with waitFor. syncMaster(true) must be on before any capture or
 * injection happens; turning it off clears the owner and makes both directions refuse. Keys use
 * USB HID usage codes, where 0xE0–0xE7 are the eight modifiers.
 */
package com.sollevio.core

import com.sollevio.FakeInputGateway
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class InputSyncTest {
    private val gateway = FakeInputGateway()
    private val pushed = CopyOnWriteArrayList<Pair<String, InputPayload>>()
    /**
     * This field is volatile because the push callback reads it on InputSync's sending thread
     * while the test writes it. A value of 0 makes every batch count as refused.
     */
    @Volatile private var accepting = 1
    private val sync = InputSync({ AppConfig() }, gateway) { peer, events ->
        events.forEach { pushed += peer to it }
        accepting
    }.apply { syncMaster(true) }

    /**
     * Polls for up to 5 s, then asserts once more so that a timeout fails on the condition itself.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!what() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(what())
    }

    private fun key(hid: Int, down: Boolean = true) = InputPayload.Key(hid, down)

    @Test
    fun `handing control to a peer forwards captured input and swallows it here`() {
        sync.setOwner("peer")
        assertTrue(gateway.capturing)
        // 交出前本机修饰键全部抬起
        assertEquals((0xE0..0xE7).map { key(it, false) }, gateway.injected.toList())
        // emit returning true means the gateway swallowed the event locally.
        assertTrue(gateway.emit(InputPayload.MouseMove(5, -2)))
        assertTrue(gateway.emit(key(0x04)))
        waitFor { pushed.size == 2 }
        assertEquals(listOf("peer" to InputPayload.MouseMove(5, -2), "peer" to key(0x04)), pushed.toList())
        assertEquals(2, sync.status().forwarded)
        assertTrue(sync.records().first().outgoing)

        // 总开关关掉：控制权回本机，不再捕获
        sync.syncMaster(false)
        assertNull(sync.status().ownerAgentId)
        // With the switch off the event is not swallowed, and setOwner no longer starts capture.
        assertFalse(gateway.emit(key(0x05)))
        sync.setOwner("peer")
        assertFalse(gateway.capturing)
    }

    @Test
    fun `taking control back releases the modifiers held on the old owner`() {
        sync.setOwner("peer")
        gateway.emit(key(0xE0))
        gateway.emit(key(0xE1))
        // Handing control back sends key-ups for the modifiers still held on the peer, in press
        // order, so the peer is not left with stuck keys.
        sync.setOwner(null)
        assertFalse(gateway.capturing)
        waitFor { pushed.size == 4 }
        assertEquals(listOf(key(0xE0, false), key(0xE1, false)), pushed.drop(2).map { it.second })
        assertTrue(pushed.all { it.first == "peer" })
    }

    @Test
    fun `a peer that stops answering loses control`() {
        accepting = 0
        var lost: String? = null
        sync.setOnOwnerUnreachable { lost = it }
        sync.setOwner("peer")
        // Each move is pushed and refused in turn, and all three get pushed. Only then is the peer
        // dropped: the callback receives its id and capture stops.
        repeat(3) { i ->
            gateway.emit(InputPayload.MouseMove(i, i))
            waitFor { pushed.size == i + 1 }
        }
        waitFor { lost == "peer" }
        assertNull(sync.status().ownerAgentId)
        assertFalse(gateway.capturing)
        assertEquals(3, sync.status().dropped)
        assertFalse(sync.records().first().delivered)
    }

    @Test
    fun `a bound hotkey fires here instead of reaching the peer`() {
        val os = System.getProperty("os.name")
        System.setProperty("os.name", "Windows 10")
        try {
            val fired = CopyOnWriteArrayList<String>()
            // Platform codes depend on os.name, so Windows is forced here and restored in finally.
            sync.setSwallowHotkeys(mapOf("scene:work" to HotkeySpec.parse("Ctrl+Alt+W")!!.platformCodes()!!)) { fired += it }
            sync.setOwner("peer")
            listOf(key(0xE0), key(0xE2), key(0x1A), key(0x1A, false)).forEach { assertTrue(gateway.emit(it)) }
            // The W press completes Ctrl+Alt+W, so it fires locally and is not forwarded. The two
            // modifiers and the W release still reach the peer, which makes three pushes.
            waitFor { fired == listOf("scene:work") && pushed.size == 3 }
            assertEquals(listOf(key(0xE0), key(0xE2), key(0x1A, false)), pushed.map { it.second })
            // 少一个修饰键就不是这个热键
            gateway.emit(key(0xE2, false))
            gateway.emit(key(0x1A))
            waitFor { pushed.size == 5 }
            assertEquals(1, fired.size)
        } finally {
            System.setProperty("os.name", os)
        }
    }

    @Test
    fun `remote input is injected only while the switch is on`() {
        val events = listOf(key(0x04), key(0x04, false))
        assertTrue(sync.applyRemote(events, "beta"))
        assertEquals(events, gateway.injected.toList())
        assertEquals(2, sync.status().injected)
        // Two key events are recorded as one incoming entry from beta with a count of 2.
        assertEquals(InputRecord(false, "beta", "按键 2", 2, sync.records().first().ts), sync.records().first())
        sync.syncMaster(false)
        assertFalse(sync.applyRemote(events, "beta"))
        assertEquals(2, gateway.injected.size)
    }
}
