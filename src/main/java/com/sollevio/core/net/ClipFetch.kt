/*
 * Serializable Msg, tagged clip_fetch on the wire, carrying the sender's agent id, a clip hash and
 * a timestamp.
 */
package com.sollevio.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("clip_fetch")
data class ClipFetch(
    val fromAgentId: String,
    val hash: String = "",
    val ts: Long = 0,
) : Msg
