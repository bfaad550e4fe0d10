/*
 * Models clipboard content as one of three cases: plain text, base64 file data with names, or a
 * base64 image.
 */
package com.sollevio.core

sealed interface ClipPayload {
    data class Text(val text: String) : ClipPayload
    /**
     * displayName defaults to the names joined by "、", so ["a.txt", "b.png"] gives "a.txt、b.png".
     */
    data class Files(val dataB64: String, val names: List<String>, val displayName: String = names.joinToString("、")) : ClipPayload
    data class Image(val dataB64: String, val name: String, val width: Int = 0, val height: Int = 0) : ClipPayload
}
