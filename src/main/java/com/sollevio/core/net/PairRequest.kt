package com.sollevio.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Pairing request: the code plus the sender's agent id, name and address. */
@Serializable
@SerialName("pair_request")
data class PairRequest(
    val code: String,
    val fromAgentId: String,
    val fromName: String,
    val host: String,
    val tcpPort: Int = 0,
) : Msg
