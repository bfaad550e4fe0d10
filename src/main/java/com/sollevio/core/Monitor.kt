/*
 * Serializable record of one monitor: its identity, DDC support, input sources, and optional
 * current input and serial.
 */
package com.sollevio.core

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding, so currentInput and serial become null and
 * inputsPresumed false.
 */
@Serializable
data class Monitor(
    val id: String,
    val brand: String,
    val model: String,
    val friendlyName: String,
    val supportsDdc: Boolean,
    val inputs: List<InputSource>,
    val currentInput: Int? = null,
    val serial: String? = null,
    /** True when [inputs] is a best-guess set. */
    val inputsPresumed: Boolean = false,
)
