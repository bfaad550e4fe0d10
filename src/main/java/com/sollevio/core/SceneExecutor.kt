/*
 * Applies a Scene by switching monitor input sources through the DdcController and returns a
 * readable summary. The follow-pointer branch runs first: it uses the PointerLocator to find the
 * monitor under the cursor, and then each static assignment is handled. Both paths get the port
 * code from config.portForHost. They skip the write when knownInputFor already equals that code,
 * unless force is true. They call onRecordInput after a skip or a successful write. The counters
 * switched, failed and skipped, together with the per-monitor notes, decide which summary is
 * returned.
 */
package com.sollevio.core

/**
 * 执行一个场景：逐台显示器发 DDC 切到目标主机。
 *
 * 返回一段人话结果，每台显示器独立：缺输入口绑定 / 写入被拒 都按显示器点名（不混成一句）。
 */
object SceneExecutor {

    fun apply(
        scene: Scene,
        config: AppConfig,
        controller: DdcController,
        pointer: PointerLocator,
        /** 每台显示器到位（或已在目标）后回填的确认输入码 */
        onRecordInput: (monitorId: String, inputCode: Int) -> Unit = { _, _ -> },
        /** true：即使显示器已在目标输入也照常下发；false：已在目标则跳过 */
        force: Boolean = false,
    ): String {
        val notes = mutableListOf<String>() // 每台显示器独立一段，缺绑定/失败各归各
        var switched = 0
        var failed = 0 // 写入被屏拒一类：用于区分「全失败」vs「部分成功」
        var skipped = 0 // 已经是目标输入 → 免 DDC

        // 1) 「跟随鼠标」：只切鼠标所在那台
        val pointerHost = scene.pointerTargetHost?.takeIf { it.isNotBlank() }
        if (pointerHost != null) {
            val monId = pointer.monitorIdUnderPointer(config.monitors)
            if (monId == null) {
                // 没定位到：把定位器的诊断带回来，亮在场景结果里；静态分配的显示器仍各切各的
                val why = "「${scene.name}」没定位到鼠标所在的屏幕：${pointer.lastReason()}"
                // With no static assignments, the locator's diagnostic is the whole result.
                if (scene.hostAssignments.isEmpty()) return why
                // The copy has pointerTargetHost set to null, so the recursive call skips this
                // branch and cannot recurse again. Its summary is appended after the diagnostic.
                return why + "；" + apply(scene.copy(pointerTargetHost = null), config, controller, pointer, onRecordInput, force)
            }
            val dispName = config.monitors.firstOrNull { it.id == monId }?.friendlyName ?: monId
            val hostName = hostLabel(config, pointerHost)
            val code = config.portForHost(monId, pointerHost)
            if (code == null) {
                notes += "$dispName 还没绑定「$hostName」的输入口"
            } else if (!force && config.knownInputFor(monId) == code) {
                // 已在目标 → 不发 DDC，但仍回填当前输入码
                onRecordInput(monId, code)
                skipped++
            } else {
                val t0 = System.currentTimeMillis()
                // runCatching turns an exception from setInputSource into false, so a throw is
                // counted as a failure just like a rejected write.
                val ok = runCatching { controller.setInputSource(monId, code) }.getOrDefault(false)
                val ms = System.currentTimeMillis() - t0
                if (ok) {
                    onRecordInput(monId, code)
                    switched++
                    notes += "鼠标所在屏 $dispName → $hostName（${ms}ms）" // 耗时：手感一眼可判
                } else {
                    failed++
                    notes += "$dispName → $hostName 切换失败（DDC/CI 写入被拒绝，${ms}ms）"
                }
                // The "from" code is read after onRecordInput may already have run for a
                // successful write.
                println(
                    "[SolleVio] 场景「${scene.name}」$dispName：口码 ${config.knownInputFor(monId)} → $code（${if (ok) "写入成功" else "写入失败"}，${ms}ms）",
                )
            }
        }

        // 2) 静态场景：列出的显示器各切各的
        for ((monitorId, hostId) in scene.hostAssignments) {
            val dispName = config.monitors.firstOrNull { it.id == monitorId }?.friendlyName ?: monitorId
            val code = config.portForHost(monitorId, hostId)
            if (code == null) {
                notes += "$dispName 还没绑定「${hostLabel(config, hostId)}」的输入口"
                continue
            }
            if (!force && config.knownInputFor(monitorId) == code) {
                // 显示器已在目标 → 跳过免 DDC；且记回它当前所在（同跟随路径逻辑）
                onRecordInput(monitorId, code)
                skipped++
                continue
            }
            val ok = runCatching { controller.setInputSource(monitorId, code) }.getOrDefault(false)
            if (ok) onRecordInput(monitorId, code) // 写入成功 → 回填输入码
            if (ok) switched++ else {
                failed++
                notes += "$dispName 切换失败（DDC/CI 写入被拒绝）"
            }
        }

        // 3) 总结——每台显示器独立一段，缺绑定 / 失败各归各
        if (scene.isEmpty) {
            // Checked only after both steps, which do nothing for an empty scene, so all counters
            // are zero here.
            return "「${scene.name}」还没有设置目标（选显示器或勾选跟随鼠标）"
        }
        // Example: switched 0 and skipped 2 gives the "2 already at target" text. Switched 1 and
        // skipped 0 gives an empty tail.
        val tail = when {
            switched == 0 && skipped > 0 -> "（${skipped} 台已经是目标，无需切换）"
            switched > 0 -> "（$skipped 台已在目标，跳过）".takeIf { skipped > 0 } ?: ""
            else -> ""
        }
        // Failures are tested first. For example, switched 1 and failed 1 gives the
        // partial-failure text. All counters at zero means only missing-binding notes, if any,
        // were collected.
        return when {
            failed > 0 && switched > 0 ->
                "「${scene.name}」部分切换失败：" + notes.joinToString("；")
            failed > 0 ->
                "「${scene.name}」切换失败：" + notes.joinToString("；") +
                    "。（本机与已配对的对端都写不进去：① 显示器 OSD 里 DDC/CI 是否开启；② 本机若走 HDMI，Apple Silicon 经常整条 DDC 写请求都被拒绝，换 USB-C/雷雳 直连即可）"
            switched == 0 && skipped == 0 ->
                "「${scene.name}」没有可执行的切换：" + notes.joinToString("；") +
                    "。请先到「显示器映射」把每台电脑接到哪个输入口绑定上"
            else ->
                "已执行「${scene.name}」$tail"
        }
    }

    /**
     * An unknown host id and the local host each map to a fixed label instead of the host's
     * display name.
     */
    private fun hostLabel(config: AppConfig, hostId: String): String {
        val h = config.hosts.firstOrNull { it.id == hostId } ?: return "未知主机"
        return if (h.isLocal) "本机" else h.displayName()
    }
}
