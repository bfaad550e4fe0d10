/*
 * Serializable "clip_chunk" message holding one indexed data piece plus the totals of chunks and
 * bytes.
 */
package com.sollevio.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("clip_chunk")
data class ClipChunk(
    val index: Int,
    val totalChunks: Int,
    val totalBytes: Long,
    val dataB64: String,
) : Msg
