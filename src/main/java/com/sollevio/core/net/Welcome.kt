/*
 * Serializable message tagged "welcome" that reports whether authentication succeeded, with the
 * agent name and an optional error.
 */
package com.sollevio.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because error defaults to null, input that leaves it out still decodes.
 */
@Serializable
@SerialName("welcome")
data class Welcome(
    val authed: Boolean,
    val agentName: String,
    val error: String? = null,
) : Msg
