/*
 * Offers one BufferedImage as transfer data under DataFlavor.imageFlavor only. Any other flavor is
 * reported unsupported, and getTransferData throws UnsupportedFlavorException for it. The image is
 * returned as the same instance it was built with.
 */
package com.sollevio.core

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.awt.image.BufferedImage

/** 图片 Transferable。 */
internal class ImageSelection(private val image: BufferedImage) : Transferable {
    override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(DataFlavor.imageFlavor)
    override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavor == DataFlavor.imageFlavor
    override fun getTransferData(flavor: DataFlavor): Any {
        if (flavor != DataFlavor.imageFlavor) throw UnsupportedFlavorException(flavor)
        return image
    }
}
