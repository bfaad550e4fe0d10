package com.sollevio.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// === Acknowledges whether settings were applied ===
@Serializable
@SerialName("settings_ack")
data class SettingsAck(val applied: Boolean, val ts: Long = 0L) : Msg
