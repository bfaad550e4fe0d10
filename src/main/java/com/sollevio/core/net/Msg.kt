package com.sollevio.core.net

import kotlinx.serialization.Serializable

/**
 * Messages exchanged between agents. Each subtype is told apart on the wire
 * by its serial name.
 */
@Serializable
sealed interface Msg
