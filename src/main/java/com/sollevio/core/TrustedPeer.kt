package com.sollevio.core

import kotlinx.serialization.Serializable

/** 可序列化的「受信任对端」记录。 */
@Serializable
data class TrustedPeer(
    val agentId: String,
    val name: String,
    val host: String,
    val tcpPort: Int,
    val token: String,
    val os: String? = null,
    /** 最近一次见到该对端的时间戳（毫秒） */
    val lastSeenEpochMs: Long = 0,
)
