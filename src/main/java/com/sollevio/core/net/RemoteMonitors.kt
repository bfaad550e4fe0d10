package com.sollevio.core.net

import com.sollevio.core.Monitor
import com.sollevio.core.TrustedPeer

/**
 * 一次对远端 agent 的 Monitor 探测结果。
 *  - [peer]：被探测的可信对端
 *  - [monitors]：探测到的监视器列表
 *  - [fetchedAtEpochMs]：拉取完成的本机时钟毫秒
 */
data class RemoteMonitors(
    val peer: TrustedPeer,
    val monitors: List<Monitor>,
    val fetchedAtEpochMs: Long,
)
