package com.sollevio.core

/**
 * 一条输入记录。
 */
data class InputRecord(
    val outgoing: Boolean,       // true: 发出 ; false: 收到并注入
    val peerId: String,
    val summary: String,         // 摘要
    val count: Int,              // 事件条数
    val ts: Long,                // 时间戳
    val delivered: Boolean = true,
    val note: String = ""        // 备注
)
