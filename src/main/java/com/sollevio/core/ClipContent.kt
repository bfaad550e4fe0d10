/*
 * Models the three clipboard kinds as a closed set, so a when over them needs no else branch.
 */
package com.sollevio.core

import java.awt.image.BufferedImage
import java.io.File

/**
 * 剪贴板内容：文本、文件列表或图片。
 */
sealed interface ClipContent {
    data class Text(val text: String) : ClipContent
    data class Files(val files: List<File>) : ClipContent
    /** 图片及其名称。 */
    data class Image(val image: BufferedImage, val name: String) : ClipContent
}
