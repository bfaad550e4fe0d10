package com.sollevio.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Clipboard item metadata offered by a peer. The content bytes are not
 * included; the receiver requests them with a clip_fetch.
 */
@Serializable
@SerialName("clip_meta")
data class ClipMeta(
    val fromAgentId: String,
    val kind: String,
    val size: Long,
    val textLen: Int = 0,
    val fileCount: Int = 0,
    val hash: String = "",
    val ts: Long = 0,
) : Msg
