package com.sollevio.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 为指定显示器设置输入源值。 */
@Serializable
@SerialName("input_value")
data class InputValue(val monitorId: String, val value: Int?) : Msg
