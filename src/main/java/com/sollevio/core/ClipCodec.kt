/*
 * Converts clipboard payloads to bytes and back. Images become PNG bytes, and base64 PNG is read
 * back into images. Files and folders are zipped in memory or into a temp file through one
 * recursive entry writer. Base64 zips unpack into a fresh staging folder, reject entries that
 * resolve outside it, and return the distinct top-level items.
 */
package com.sollevio.core

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

/**
 * 剪贴板内容的编解码/打包：
 * - 图片 ↔ PNG 字节，base64 → 图片
 * - 多/单个文件（文件或目录）↔ zip，zip 内保留目录的相对路径
 * - 内容指纹
 */
object ClipCodec {

    /** 单次可传字节上限。 */
    const val MAX_BLOB_BYTES = 32 * 1024 * 1024

    /** 每次解压都落到独立的 staging 子目录。 */
    private fun stageDir(): File {
        // The batch folder name uses the current millisecond, so each unzip call gets its own
        // folder.
        val root = File(System.getProperty("java.io.tmpdir"), "sollevio-clip")
        root.mkdirs()
        return File(root, "batch-${System.currentTimeMillis()}").apply { mkdirs() }
    }

    // ---- 文件 → zip（保留文件夹结构）----

    fun zipFiles(files: List<File>): ByteArray {
        val bos = ByteArrayOutputStream()
        ZipOutputStream(bos).use { zos ->
            val used = mutableSetOf<String>()
            // Only top-level names are deduplicated; nested entries keep their real names under
            // their parent prefix.
            for (f in files) addEntry(zos, f, uniqueName(f.name, used))
        }
        return bos.toByteArray()
    }

    private fun addEntry(zos: ZipOutputStream, file: File, entryName: String) {
        if (file.isDirectory) {
            // The trailing slash marks a directory entry, so empty folders survive the round trip.
            zos.putNextEntry(ZipEntry("$entryName/"))
            zos.closeEntry()
            // Sorting children makes the archive order deterministic; a null listing adds no
            // children.
            file.listFiles()?.sortedBy { it.name }?.forEach {
                addEntry(zos, it, "$entryName/${it.name}")
            }
        } else {
            zos.putNextEntry(ZipEntry(entryName))
            file.inputStream().use { it.copyTo(zos) }
            zos.closeEntry()
        }
    }

    /** 同名顶层条目去重：重名时在扩展名前追加 _2、_3…… */
    private fun uniqueName(name: String, used: MutableSet<String>): String {
        if (used.add(name)) return name
        val dot = name.lastIndexOf('.')
        var i = 2
        while (true) {
            // Example: a second "report.pdf" becomes "report_2.pdf"; ".env" has its dot at index
            // 0, so it counts as having no extension and becomes ".env_2".
            val cand = if (dot > 0) "${name.substring(0, dot)}_$i${name.substring(dot)}" else "${name}_$i"
            if (used.add(cand)) return cand
            i++
        }
    }

    // ---- 图片 ↔ PNG 字节 ----

    fun pngBytes(img: BufferedImage): ByteArray? {
        return try {
            val bos = ByteArrayOutputStream()
            // ImageIO.write returns false when no PNG writer accepts the image, which maps to null
            // just as an exception does.
            if (!ImageIO.write(img, "png", bos)) null else bos.toByteArray()
        } catch (_: Exception) { null }
    }

    // ---- 文件 → 临时 zip 文件 ----

    fun zipToTemp(files: List<File>): File? {
        return try {
            val tmp = File.createTempFile("ds-clip-", ".zip")
            tmp.deleteOnExit()
            ZipOutputStream(tmp.outputStream()).use { zos ->
                val used = mutableSetOf<String>()
                for (f in files) addEntry(zos, f, uniqueName(f.name, used))
            }
            tmp
        } catch (_: Exception) { null }
    }

    // ---- zip(base64) → 解压到 staging 目录，返回顶层条目（文件/目录）列表 ----

    /**
     * 解压到新的 staging 目录，返回按名称排序的顶层条目；越出目标目录的条目会抛出 IllegalArgumentException。
     */
    fun unzipToStage(dataB64: String): List<File> {
        val bytes = Base64.getDecoder().decode(dataB64)
        val dest = stageDir()
        // 多个条目可能共享同一顶层目录，去重
        val tops = LinkedHashSet<File>()
        ZipInputStream(bytes.inputStream()).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                val out = File(dest, entry.name)
                val destCanon = dest.canonicalPath
                val outCanon = out.canonicalPath
                // Canonical paths resolve "..", so an entry such as "../x" aborts the whole unzip;
                // entries already extracted stay on disk.
                if (outCanon != destCanon && !outCanon.startsWith(destCanon + File.separator))
                    throw IllegalArgumentException("zip 条目越界：${entry.name}")
                if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    out.parentFile?.mkdirs()
                    out.outputStream().use { zis.copyTo(it) }
                }
                // "docs/a.txt" and "docs/b.txt" both map to dest/docs, which the set keeps once.
                val top = File(dest, entry.name.substringBefore('/'))
                if (top.name.isNotEmpty()) tops.add(top)
                zis.closeEntry()
                entry = zis.nextEntry
            }
        }
        return tops.sortedBy { it.name }
    }

    // ---- PNG base64 → 图片 ----

    fun imageFromB64(dataB64: String): BufferedImage? {
        // A decode failure yields null; ImageIO.read also returns null when no reader recognizes
        // the bytes.
        return try { ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(dataB64))) }
        catch (_: Exception) { null }
    }

    // ---- 内容指纹 ----

    fun filesFingerprint(files: List<File>): String =
        "files:" + files.joinToString("|") { "${it.name}:${it.length()}" }

    fun imageFingerprint(img: BufferedImage): String {
        // Seeds the hash with width, height and type; Int arithmetic wraps on overflow.
        var h = 31 * (31 * (31 + img.width) + img.height) + img.type
        val total = img.width.toLong() * img.height
        // 约取 2048 个采样像素
        val step = maxOf(1, (total / 2048).toInt())
        var i = 0
        for (y in 0 until img.height) for (x in 0 until img.width) {
            if (i++ % step == 0) h = 31 * h + img.getRGB(x, y)
        }
        return "image:${img.width}x${img.height}:$h"
    }
}
