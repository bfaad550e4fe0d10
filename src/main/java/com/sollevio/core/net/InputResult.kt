package com.sollevio.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * error defaults to null, so a message without that field still decodes.
 */
@Serializable
@SerialName("input_result")
data class InputResult(
    val ok: Boolean,
    val error: String? = null
) : Msg
