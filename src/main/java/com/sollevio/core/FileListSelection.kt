/*
 * Presents a file list to AWT as clipboard data in only the Java file-list flavor.
 */
package com.sollevio.core

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.File

/** 文件列表 Transferable。 */
internal class FileListSelection(private val files: List<File>) : Transferable {
    override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(DataFlavor.javaFileListFlavor)
    override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavor == DataFlavor.javaFileListFlavor
    override fun getTransferData(flavor: DataFlavor): Any {
        if (flavor != DataFlavor.javaFileListFlavor) throw UnsupportedFlavorException(flavor)
        // Returns the list passed to the constructor itself. Other flavors are rejected with
        // UnsupportedFlavorException.
        return files
    }
}
