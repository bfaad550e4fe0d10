package com.sollevio.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Pairing result: success flag with optional token, agent name or error. */
@Serializable
@SerialName("pair_response")
data class PairResponse(
    val ok: Boolean,
    val token: String? = null,
    val agentName: String? = null,
    val error: String? = null,
) : Msg
