package com.sollevio.core.net

/** État d'un pair découvert : hôte, port TCP et dernière vue. */
data class DiscoveredPeer(
    val agentId: String,
    val name: String,
    val host: String,
    val tcpPort: Int,
    val os: String? = null,
    val lastSeenEpochMs: Long,
)
