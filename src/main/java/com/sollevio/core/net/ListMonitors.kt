/*
 * Msg subtype holding one agent id string, serialized under the "list_monitors" name.
 */
package com.sollevio.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("list_monitors")
data class ListMonitors(val fromAgentId: String) : Msg
