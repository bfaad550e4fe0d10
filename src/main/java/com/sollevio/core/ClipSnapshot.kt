/*
 * Holds the outcome of one clipboard read and derives a short label and a size figure from its
 * content. Both methods switch on the content variant and treat null content as an empty
 * clipboard.
 */
package com.sollevio.core

import java.io.File

/**
 * 一次剪贴板读取的快照。
 *
 * - [readable]=true 且 [content]=null：剪贴板此刻为空（合法空态）。
 * - [readable]=false：读取失败/暂时不可读，[signature]=null。
 */
internal data class ClipSnapshot(
    val readable: Boolean,
    val content: ClipContent?,
    val signature: String?,
) {
    /** 人类可读的简要摘要。 */
    fun describe(): String = when (val c = content) {
        // Null content yields a label without a size. Text sizes count UTF-8 bytes, not
        // characters, so two CJK characters report 6B.
        null -> "空内容"
        is ClipContent.Text -> "文本 ${c.text.toByteArray().size}B"
        is ClipContent.Files -> "文件 ${c.files.size} 项"
        is ClipContent.Image -> "图片 ${c.image.width}×${c.image.height}"
    }

    /** 内容的字节规模（图片按每像素 4 字节估算）。 */
    fun byteLen(): Long = when (val c = content) {
        // Image width is widened to Long before multiplying, so 1920×1080 gives 8,294,400 without
        // Int overflow. Missing files add 0 through File.length().
        null -> 0L
        is ClipContent.Text -> c.text.toByteArray().size.toLong()
        is ClipContent.Files -> c.files.sumOf { it.length() }
        is ClipContent.Image -> c.image.width.toLong() * c.image.height * 4
    }
}
