package com.sollevio.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Current clipboard text pushed by an agent. */
@Serializable
@SerialName("clip_push")
data class ClipboardPush(
    val fromAgentId: String,
    val text: String,
    val ts: Long = 0L,
) : Msg
