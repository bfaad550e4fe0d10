package com.sollevio.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// === Command to switch a monitor's input source to the given code ===
@Serializable
@SerialName("set_input")
data class SetInput(val monitorId: String, val code: Int, val fromAgentId: String) : Msg
