/*
 * Carries an error text as one kind of Msg.
 */
package com.sollevio.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * In polymorphic serialization, the name "error" identifies this message type.
 */
@Serializable
@SerialName("error")
data class ErrorMsg(val error: String) : Msg
