package com.sollevio.core

/**
 * A snapshot of input-sharing state.
 */
data class InputStatus(
    val masterOn: Boolean,
    val gatewayAvailable: Boolean,
    val capturing: Boolean,
    val diagnosis: String,
    val ownerAgentId: String?,
    val forwarded: Long,
    val injected: Long,
    val dropped: Long,
    val unmapped: Long,
    val lastUnmapped: String,
    val lastPeer: String,
    val engineStamp: String,
)
