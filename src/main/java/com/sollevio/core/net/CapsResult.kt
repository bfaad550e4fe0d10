package com.sollevio.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Reply carrying the capabilities reported for a monitor.
 */
@Serializable
@SerialName("caps_result")
data class CapsResult(
    val monitorId: String,
    val caps: String?,
) : Msg
