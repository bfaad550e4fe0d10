/*
 * Serializable Msg, tagged "caps_request", carrying a monitor id and the sending agent's id.
 */
package com.sollevio.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("caps_request")
data class CapsRequest(
    val monitorId: String,
    val fromAgentId: String,
) : Msg
