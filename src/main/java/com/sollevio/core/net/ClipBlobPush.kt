package com.sollevio.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Clipboard payload pushed from an agent, carried as a base64 string.
 */
@Serializable
@SerialName("clip_blob")
data class ClipBlobPush(
    val fromAgentId: String,
    val kind: String,
    val name: String,
    val mime: String? = null,
    val fileCount: Int = 0,
    val dataB64: String,
    val ts: Long = 0L,
) : Msg
