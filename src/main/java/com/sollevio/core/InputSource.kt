package com.sollevio.core

import kotlinx.serialization.Serializable

/**
 * One input source, with the PC connected to it if known.
 */
@Serializable
data class InputSource(val code: Int, val label: String, val connectedPc: String? = null)
