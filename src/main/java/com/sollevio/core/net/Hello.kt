package com.sollevio.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Greeting message identifying the sending agent. */
@Serializable @SerialName("hello")
data class Hello(
    val fromAgentId: String,
    val name: String,
    // Optional token; left out of the encoded message when null.
    val token: String? = null,
) : Msg
