package com.sollevio.core

import kotlinx.serialization.Serializable

/**
 * One clipboard transfer, from this device's perspective.
 */
@Serializable
data class ClipHistoryEntry(
    val id: String,
    /** true = sent from this device, false = received from the peer. */
    val outgoing: Boolean,
    /** Name of the other device. */
    val peer: String,
    /** Payload kind, e.g. "text". */
    val kind: String,
    /** Short preview of the payload. */
    val preview: String,
    /** Payload size in bytes. */
    val bytes: Int,
    /** Timestamp of the transfer. */
    val ts: Long,
    /** Full text value, if any. */
    val text: String? = null,
    /** Base64 of the payload bytes, kept for replay. */
    val blobB64: String? = null,
    /** File name of the payload, when known. */
    val blobName: String? = null,
) {
    /**
     * Whether this entry carries enough data to resend: text entries always
     * do, other kinds only when their payload bytes are stored.
     */
    val replayable: Boolean
        get() = kind == "text" || blobB64 != null
}
