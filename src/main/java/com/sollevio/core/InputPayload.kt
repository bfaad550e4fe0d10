/*
 * Models four input events as a sealed serializable hierarchy; each SerialName is the tag that
 * polymorphic decoding uses to pick the subtype.
 */
package com.sollevio.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface InputPayload {
    @Serializable
    @SerialName("mouse_move")
    data class MouseMove(val dx: Int, val dy: Int) : InputPayload

    @Serializable
    @SerialName("mouse_button")
    data class MouseButton(val button: Int, val down: Boolean) : InputPayload

    @Serializable
    @SerialName("mouse_wheel")
    data class MouseWheel(val dx: Int, val dy: Int) : InputPayload

    /**
     * No value is range-checked here, so any Int code decodes as is.
     */
    @Serializable
    @SerialName("key")
    data class Key(val code: Int, val down: Boolean) : InputPayload
}
