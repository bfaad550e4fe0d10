package com.sollevio.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// === Result of switching a monitor's input source ===
@Serializable
@SerialName("set_result")
data class SetResult(val monitorId: String, val ok: Boolean) : Msg
