package com.sollevio.core

import kotlinx.serialization.Serializable

/**
 * 场景：按一条快捷键，把多台显示器一次性切到各自指定的远端主机。
 * 比如「下班」= DELL24 切本机、DELL50 切本机、小米切回 Windows。
 *
 * hostAssignments: 显示器 monitorId -> 主机 targetId。
 */
@Serializable
data class Scene(
    val name: String,
    val hostAssignments: Map<String, String> = emptyMap(),
    /** 「跟随鼠标」模式：只把鼠标所在的那台显示器切到这台主机（targetId）。null = 关。 */
    val pointerTargetHost: String? = null,
) {
    /**
     * A blank follow target counts as off, same as null.
     */
    val isEmpty: Boolean get() = hostAssignments.isEmpty() && pointerTargetHost.isNullOrBlank()

    /** 场景里出现的"单一目标主机"（含跟随模式）：
     *  跟随目标与 hostAssignments 里所有目标去重后唯一时返回它，否则（空/多主机）返回 null。 */
    fun singleTargetHost(): String? {
        val p = pointerTargetHost?.takeIf { it.isNotBlank() }
        val all = (listOfNotNull(p) + hostAssignments.values).distinct()
        // Example: follow h1 with assignments {m1: h1, m2: h1} yields h1; adding m3: h2 yields
        // null.
        return all.singleOrNull()
    }
}
