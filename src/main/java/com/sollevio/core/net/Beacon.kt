/*
 * Serializable record of an agent's id, name and TCP port; os may be null.
 */
package com.sollevio.core.net

import kotlinx.serialization.Serializable

@Serializable
data class Beacon(
    val app: String = "sollevio",
    val agentId: String,
    val name: String,
    val tcpPort: Int,
    val os: String? = null,
)
