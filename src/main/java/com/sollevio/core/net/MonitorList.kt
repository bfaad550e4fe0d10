/*
 * Msg subtype pairing a list of Monitor values with an agent name, serialized under
 * "monitor_list".
 */
package com.sollevio.core.net

import com.sollevio.core.Monitor
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("monitor_list")
data class MonitorList(val monitors: List<Monitor>, val agentName: String) : Msg
