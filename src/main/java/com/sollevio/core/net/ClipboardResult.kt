package com.sollevio.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Result of a clipboard operation: success, or an error message. */
@Serializable
@SerialName("clip_result")
data class ClipboardResult(
    val ok: Boolean,
    val error: String? = null,
) : Msg
