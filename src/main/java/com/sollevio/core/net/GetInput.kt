package com.sollevio.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Asks for the input currently selected on the given monitor.
@Serializable @SerialName("get_input")
data class GetInput(val monitorId: String, val fromAgentId: String) : Msg
