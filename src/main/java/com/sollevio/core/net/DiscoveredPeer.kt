package com.sollevio.core.net

/** A discovered peer: host, TCP port and when it was last seen. */
data class DiscoveredPeer(
    val agentId: String,
    val name: String,
    val host: String,
    val tcpPort: Int,
    val os: String? = null,
    val lastSeenEpochMs: Long,
)
