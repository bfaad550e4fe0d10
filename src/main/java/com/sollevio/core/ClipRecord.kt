package com.sollevio.core

/**
 * 剪贴板同步记录的数据模型。
 */
data class ClipRecord(
    val id: String,
    val outgoing: Boolean,   // true=发送本地, false=接收远端
    val peer: String,
    val preview: String,
    val bytes: Int,
    val ts: Long,
    val replayable: Boolean,
)
