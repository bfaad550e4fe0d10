package com.sollevio.core.net

import com.sollevio.core.InputPayload
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The "input_push" name tags this Msg on the wire; renaming it breaks decoding.
 */
@Serializable
@SerialName("input_push")
data class InputEventPush(
    val fromAgentId: String,
    val seq: Long,
    val events: List<InputPayload>
) : Msg
