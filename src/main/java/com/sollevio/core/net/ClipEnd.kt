/*
 * Serializable "clip_end" message reporting success, with kind and name defaulting to empty and
 * error to null.
 */
package com.sollevio.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("clip_end")
data class ClipEnd(
    val ok: Boolean,
    val kind: String = "",
    val name: String = "",
    val error: String? = null,
) : Msg
