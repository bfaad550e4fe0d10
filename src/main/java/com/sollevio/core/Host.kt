package com.sollevio.core

import kotlinx.serialization.Serializable

/** 对端设备。 */
@Serializable
data class Host(
    val id: String,
    val name: String,
    val os: String,
    val isLocal: Boolean,
    /** 用户给这台设备的显示名（"公司 Mac"）；null/空 = 用原始 name。 */
    val alias: String? = null,
) {
    /** 切换条上显示的名字：原始名；有别名时附上用户起的名。 */
    fun displayName(): String =
        if (alias.isNullOrBlank()) name else "$name（$alias）"
}
