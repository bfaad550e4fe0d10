package com.sollevio.core.net

/** UI 层的实时节点快照。 */
data class PeerState(
    val agentId: String,
    val name: String,
    val host: String,
    val tcpPort: Int,
    val online: Boolean,
    val paired: Boolean,   // 在本机可信表里
    val os: String? = null,
    val local: Boolean = false,
)
