/*
 * Wire message that carries SharedSettings, serialized under the type name settings_push.
 */
package com.sollevio.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("settings_push")
data class SettingsPush(val settings: SharedSettings) : Msg
