package com.sollevio.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Résultat d'une opération clipboard : succès ou message d'erreur. */
@Serializable
@SerialName("clip_result")
data class ClipboardResult(
    val ok: Boolean,
    val error: String? = null,
) : Msg
