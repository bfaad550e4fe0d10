package com.sollevio.core

import java.awt.image.BufferedImage
import java.io.File

/**
 * Local clipboard content offered for sharing: text, files or an image.
 */
sealed interface ClipOffer {
    data class Text(val text: String) : ClipOffer
    data class Files(val files: List<File>, val displayName: String) : ClipOffer
    /**
     * Data-class equality compares the image by BufferedImage reference, not by pixels.
     */
    data class Image(val image: BufferedImage, val name: String) : ClipOffer
}
