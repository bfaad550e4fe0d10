/*
 * Round-trips one instance of each protocol message through Proto.encode and Proto.decode. Each
 * encoded line must carry its wire name in the "type" field. Decoding must rebuild an equal
 * object, which checks the serializer names and the defaults of omitted fields together. Unknown
 * types and non-JSON input must decode to null rather than throw.
 */
package com.sollevio.core.net

import com.sollevio.core.InputPayload
import com.sollevio.core.Monitor
import com.sollevio.core.defaultInputs
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ProtoTest {
    @Test
    fun `every message keeps its wire name and comes back equal`() {
        val messages = mapOf(
            "hello" to Hello("a1", "alpha", "tok"),
            "welcome" to Welcome(true, "alpha"),
            "pair_request" to PairRequest("123456", "a1", "alpha", "10.0.0.2", 45828),
            "pair_response" to PairResponse(false, error = "pair_code_wrong"),
            "list_monitors" to ListMonitors("a1"),
            "monitor_list" to MonitorList(listOf(Monitor("m", "PHL", "272B", "PHL 272B", true, defaultInputs())), "alpha"),
            "set_input" to SetInput("m", 0x11, "a1"),
            "settings_push" to SettingsPush(SharedSettings(fromAgentId = "a1", ts = 5)),
            "clip_meta" to ClipMeta("a1", "text", 3, textLen = 3, hash = "h", ts = 9),
            "input_push" to InputEventPush("a1", 1, listOf(InputPayload.Key(0x04, true), InputPayload.MouseMove(3, -2))),
            "input_result" to InputResult(false, "input_unavailable"),
            "error" to ErrorMsg("auth_required"),
        )
        for ((type, msg) in messages) {
            val line = Proto.encode(msg)
            // This reads the raw JSON tree, not the decoded object, so the wire name is checked
            // independently of decoding.
            assertEquals(type, Proto.json.parseToJsonElement(line).jsonObject["type"]?.jsonPrimitive?.content)
            assertEquals(msg, Proto.decode(line))
        }
        assertNull(Proto.decode("{\"type\":\"nope\"}"))
        assertNull(Proto.decode("not json"))
    }
}
